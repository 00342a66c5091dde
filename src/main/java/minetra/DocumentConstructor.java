/*
 * Evaluates a computed document constructor. The operand's content nodes are appended to a new
 * temporary document from the session, and the result is that document or, when some node cannot
 * be a document child, a fragment holding every node in order. An attribute node anywhere in the
 * content raises an error naming the source line.
 */
package minetra;

import com.minetra.error.MinetraException;

import org.w3c.dom.Node;

public class DocumentConstructor extends UnaryExpression {

    public DocumentConstructor( ParseLocation info, ExpressionBase operand ) {
        super( info, operand );
    }

    /* execution time */
    public SequenceResult evaluate( QueryContext context, boolean ordered ) {
        return new DocumentConstructorResult(context);
    }

    private class DocumentConstructorResult extends SingleItemResult {

        public DocumentConstructorResult(QueryContext context) {
            super(context);
        }

        /**
         * Children go straight into a new temporary document of the session while they are valid
         * document children. At the first one that is not, a fragment takes over and is returned
         * instead of the document.
         */
        public XPathValue getValue() {
            MinetraDocument doc = (MinetraDocument) context.getSession().createTemporaryDocument();
            // Yields the operand's items, evaluated in order, as nodes for doc.
            ElementConstructor.ElementContentResult result = new ElementConstructor.ElementContentResult(operand.evaluate(context, true), doc, true);
            DocumentFragmentNode frag = null;
            boolean isFragment = false;
            DomNode node;
            while ((node = result.nextNode()) != null) {
                if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                    throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + DocumentConstructor.this.getSourceLine() + ": computed document constructor contains an attribute node.");
                }
                // Once a fragment has taken over, every later node goes to it whatever its type.
                if (!isFragment) {
                    if (isAllowedChild(doc, node)) {
                        doc.appendChild(node);
                    } else {
                        isFragment = true;
                        // createFragment first moves the nodes already in doc, so the fragment
                        // keeps the full order. Example: for comment, element, element, the first
                        // two go into doc; the second element fails isAllowedChild, so all three
                        // end in the fragment.
                        frag = createFragment(doc);
                        frag.appendChild(node);
                    }
                } else {
                    frag.appendChild(node);
                }
            }
            if (!isFragment) {
                return doc;
            }
            return frag;
        }

        private boolean isAllowedChild(final MinetraDocument doc, DomNode node) {
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    // if the document already has a root we can't append another
                    for (DomNode n = doc.getFirstChildNode(); n != null; n = n.getNextSiblingNode()) {
                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                            return false;
                        }
                    }
                    return true;
                case Node.COMMENT_NODE:
                case Node.PROCESSING_INSTRUCTION_NODE:
                    return true;
                // Text and all other node types cannot be document children here, so they force a
                // fragment.
                default:
                    return false;
            }
        }

        private DocumentFragmentNode createFragment(MinetraDocument doc) {
            DocumentFragmentNode frag = doc.newFragment();
            // The loop rereads the first child each time, so it relies on appendChild detaching n
            // from doc and ends when doc has no children left.
            for (DomNode n = doc.getFirstChildNode(); n != null; n = doc.getFirstChildNode()) {
                frag.appendChild(n);
            }
            return frag;
        }
    }

    public SequenceTypeInfo resultType() {
        return new SequenceTypeInfo((short) 506, (short) 0);
    }
}
