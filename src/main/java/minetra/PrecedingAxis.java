/*
 * Evaluates the preceding axis lazily for the first value of the operand, yielding nodes in
 * reverse document order. From the current node it takes the previous sibling and descends to that
 * sibling's last descendant. When there is no previous sibling it climbs to the parent. lookahead
 * holds the next ancestor of the start node, so ancestors are recognised and passed over rather
 * than returned.
 */
package minetra;

public class PrecedingAxis extends UnaryExpression
{
    public PrecedingAxis(ParseLocation info, ExpressionBase e1) {
        super(info, e1);
    }

    public SequenceResult evaluate(QueryContext context, boolean ordered) {
        return new PrecedingAxisResult(context);
    }

    public SequenceTypeInfo resultType() {
        return new SequenceTypeInfo((short) 350, (short) 1);
    }
    
    private class PrecedingAxisResult extends SequenceResult
    {
        private SequenceResult source;
        private XPathValue current, lookahead;
        
        public PrecedingAxisResult(QueryContext context) {
            super(context);
            source = operand.evaluate(context, true);
            current = source.getValue();
            // A start node without a parent has no preceding nodes, so current is cleared and
            // nextValue returns null at once.
            lookahead = current == null ? null : current.getParentNodeImpl();
            if (lookahead == null) {
                current = null;
            }
        }
        
        public XPathValue nextValue() {
            if (current == null) {
                return null;
            } else {
                XPathValue next;
                while (true) {
                    next = current.getPreviousSibling();
                    if (next == null) {
                        // A parent that is not an ancestor of the start node is itself a preceding
                        // node and is returned below.
                        current = current.getParentNodeImpl();
                        // Ancestors are skipped.
                        if (lookahead.equals(current)) {
                        	// Advancing lookahead one level lets the next ancestor be recognised;
                        	// the loop then looks for that ancestor's previous sibling. Once past
                        	// the topmost ancestor, current is null and the walk ends.
                        	lookahead = current.getParentNode();
                        	if (lookahead != null) {
                        		continue;
                        	}
                        	else {
                        		current = null;
                        	}
                        }                            
                    }
                    else {
                    	// The deepest last descendant is the nearest preceding node. Example:
                    	// previous sibling P with children X and Y, where Y has child Z, yields Z,
                    	// Y, X, then P.
                    	do {
                    		current = next;
                			next = current.getLastChild();
                		} while (next != null);                    	
                    }
                    return current;
                }
            }
        }

        public int getFlags()
        {
            return 1;
        }
    }
}
