/*
 * Implements a three-argument query function that fetches nodes through a named index. evaluate
 * builds a GetNodesByKeyResult, and its constructor evaluates all three arguments at once. The
 * first is a document name resolved through DocumentResolver, the second an index name looked up
 * in that document's index list, and the third a key. The index's iterator for that key then feeds
 * nextValue one value per call. A missing argument or an unknown index raises a MinetraException
 * that carries the source line of the first argument.
 */
package minetra;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;

public class GetNodesByKeyFunction  implements FunctionDefinition
{
    public SequenceResult evaluate( ParseLocation info, QueryContext context, boolean ordered, ExpressionBase[] args )
    {
        // The source line of the first argument is the one quoted in every error message of this
        // call.
        return new GetNodesByKeyResult( context, args, args[0].getSourceLine() );
    }


    public boolean acceptsArgCount( int argc )
    {
        return argc == 3;
    }


    class GetNodesByKeyResult extends SequenceResult
    {
        private int line;
        private MinetraNodeIteratorIf iterator;

        public GetNodesByKeyResult( QueryContext context, ExpressionBase[] args, int line )
        {
            super( context );
            this.line = line;
            SequenceResult result1 = args[0].evaluate( context, true );
            SequenceResult result2 = args[1].evaluate( context, true );
            SequenceResult result3 = args[2].evaluate( context, true );
            // Only getValue of each result is used. A null from any of the three leads to the
            // empty-sequence error below.
            XPathValue value1 = result1.getValue();
            XPathValue value2 = result2.getValue();
            XPathValue value3 = result3.getValue();
            
            if ( value1 != null && value2 != null && value3 != null )
            {
                String lcName = value1.asString();
                String indexName = value2.asString();
                String key = value3.asString();
                MinetraLibraryChildIf lc = DocumentResolver.resolveDocument( lcName, context, this.line );
                MinetraIndexIf index = lc.getIndexList().getIndex( indexName );
                if ( index == null )
                {
                    throw new MinetraException( MinetraException.XQUERY_ERROR_VALUE, "line " + this.line + ": index \"" + indexName + "\" in minetra:get-nodes-by-key call does not exist" );
                }
                // The iterator is created in the constructor, so lookup errors surface when the
                // result is built rather than when it is read.
                iterator = index.getNodesByKey( key );
                return;
            }
            

            throw new MinetraException( MinetraException.XQUERY_ERROR_VALUE, "line " + this.line + ": empty sequence in minetra:get-nodes-by-key call" );
        }

        public XPathValue nextValue()
        {
            // Once the index iterator is exhausted, null is returned to mark the end of the
            // sequence.
            if (iterator.hasNext() )
                return (XPathValue)iterator.next();
            else
                return null;
        }
        
        public int getFlags() 
        { 
            return 0; 
        }
    }

    public SequenceTypeInfo getSignature()
    {
        return new SequenceTypeInfo( (short) 350, (short) 1 );
    }
}

// end of file
