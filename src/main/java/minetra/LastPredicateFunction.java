/*
 * Returns a lazy result for the last value of the operand. The operand is evaluated only when the
 * value is requested, and always with the predicate flag set.
 */
package minetra;

public class LastPredicateFunction extends UnaryExpression {

    public LastPredicateFunction(ParseLocation info, ExpressionBase operand) {
    	super(info, operand);
    }

    public SequenceResult evaluate(QueryContext context, boolean onlyUsedAsPredicate) {
        return new LastPredicateResult(context);
    }

    public SequenceTypeInfo resultType() {
        return new SequenceTypeInfo((short) 350, (short) 0);
    }

    private class LastPredicateResult extends SingleItemResult {

        private SequenceResult result;

        public LastPredicateResult(QueryContext context) {
            super(context);
        }

        public XPathValue getValue() {
            // The operand is evaluated again on every getValue call, and the field keeps the most
            // recent result.
            this.result = operand.evaluate(context, true);
            return result.lastValue();
        }
    }
}
