/*
 * Evaluates a following-sibling step lazily: evaluate returns a result object that evaluates the
 * operand once, keeps only its first value and then moves along next-sibling links on each
 * nextValue call.
 */
package minetra;

public class FollowingSiblingFunction extends UnaryExpression {

    public FollowingSiblingFunction(ParseLocation info, ExpressionBase e1) {
        super(info, e1);
    }

    public SequenceResult evaluate(QueryContext context, boolean asNodeset) {
        return new FollowingSiblingAxisResult(context);
    }
    
    public SequenceTypeInfo resultType() {
        return new SequenceTypeInfo((short) 350, (short) 1);  
    }
    
    private class FollowingSiblingAxisResult extends SequenceResult {
        
        private SequenceResult siblingResult;
        private XPathValue currentSibling;
        
        public FollowingSiblingAxisResult(QueryContext context) {
            super(context);
            siblingResult = operand.evaluate(context, true);
            XPathValue value = siblingResult.getValue();
            currentSibling = value;
        }

        /**
         * The operand's own value is never returned, because the first call already advances. Once
         * null is reached it stays null.
         */
        public XPathValue nextValue() {
            if (currentSibling != null) {
                // A document has no siblings in the query data model (its library siblings are DOM links).
                currentSibling = currentSibling.getNodeType() == 9 ? null : currentSibling.getNextSiblingImpl();
            }
            return currentSibling;
        }
        
        public int getFlags() {
            return 7;    
        }

    }
    
}
