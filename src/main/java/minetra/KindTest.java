/*
 * Filters the sequence produced by the operand expression, keeping only items whose node kind, and
 * for some kinds whose name, fits the test chosen by kind code 0 to 5. evaluate wraps the
 * operand's result in a lazy KindTestResult, and each nextValue call pulls items from it until one
 * passes matches. The optional name test narrows processing-instruction, attribute and document
 * tests.
 */
package minetra;

import com.minetra.error.MinetraException;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * @exclude
 */
public class KindTest extends UnaryExpression {
    private int kind;
    private ExpandedName nameTest;

    public KindTest( ParseLocation info, int k, ExpandedName n, ExpressionBase o ){
        super( info, o );
        kind = k;
        nameTest = n;
    }

    public SequenceTypeInfo resultType(){
        return new SequenceTypeInfo( (short) 350, (short) 1 );
    }

    public SequenceResult evaluate( QueryContext context, boolean sort ){
        return new KindTestResult( context, sort );
    }
    
    public static ExpandedName getNameTest( KindTest k ) { return k.nameTest; }
    public static int getKind( KindTest k ) { return k.kind; }

    private class KindTestResult extends SequenceResult {
        private SequenceResult inner;

        public KindTestResult( QueryContext context, boolean sort ){
            super( context );

            // The operand is evaluated once, when the wrapper is built, and the sort flag is
            // passed on unchanged.
            inner = operand.evaluate( context, sort );
        }

        private boolean matches( XPathValue v ){
            ExpandedName.Matcher m;

            m = null;

            // The matcher exists only when a name test is set; cases 4 and 5 use it only after
            // checking that the name test is not null.
            if ( getNameTest( KindTest.this ) != null )
                m = getNameTest( KindTest.this ).matcher();

            switch ( getKind( KindTest.this ) ){
            case 0: // text
                int nodetype = v.getNodeType();
                return nodetype == Node.TEXT_NODE || nodetype == Node.CDATA_SECTION_NODE;

            case 1: // comment
                return v.getNodeType() == Node.COMMENT_NODE;

            case 2: // any node
                return v.isNode();

            case 3: // processing instruction
                // With a name test, only its local part is compared to the instruction's target;
                // the matcher is not used here.
                return v.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                    && ( getNameTest( KindTest.this ) == null 
                        || getNameTest( KindTest.this ).getLocalPart()
                        .equals(((ProcessingInstruction)v.toNode()).getTarget()) );
            case 4: // attribute
                return v.getNodeType() == Node.ATTRIBUTE_NODE
                    && ( getNameTest( KindTest.this ) == null || m.matchesElement( v.toNode() ) );

            case 5: // document
                if ( v.getNodeType() != Node.DOCUMENT_NODE )
                    return false;

                if ( getNameTest( KindTest.this ) == null )
                    return true;

                // true if it has exactly 1 element and this matches that
                Node kid = v.asInternalNode().getFirstChild();
                Node elt = null;
                int n = 0;
                // Counts element children and stops at the second. Text and comment children are
                // skipped, so a comment plus one element gives n = 1 and that element is then
                // matched.
                while ( kid != null ) {
                    if ( kid.getNodeType() == Node.ELEMENT_NODE ) {
                        elt = kid;
                        n++;
                        if ( n > 1 ) return false;
                    }
                    kid = kid.getNextSibling();
                }
                if ( n == 1 ) return m.matchesElement( elt );
                else return false;

            default:
                // A bad kind code fails only when the first item is tested, not at construction.
                throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR,
                    "Unexpected test type in a node kind test" );
            }
        }

        public XPathValue nextValue(){
            while ( true ){
                XPathValue v = inner.nextValue();

                // A null from the inner result ends the sequence and is returned as is.
                if (v == null || matches( v)) return v;
            }
        }

        public int getFlags(){
            return inner.getFlags();
        }
    }
}
