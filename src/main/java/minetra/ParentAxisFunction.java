/*
 * Returns a lazy result holding the parent of the operand's value. The operand is evaluated only
 * when the value is requested.
 */
package minetra;

public class ParentAxisFunction extends UnaryExpression {

    public ParentAxisFunction(ParseLocation info, ExpressionBase operand) {
        super(info, operand);
    }

    public SequenceResult evaluate(QueryContext context, boolean onlyUsedAsPredicate) {
        return new ParentAxisResult(context);
    }

    public SequenceTypeInfo resultType() {
        return new SequenceTypeInfo((short) 350,
                                    (short) 0);
    }

    private class ParentAxisResult extends SingleItemResult {

        private SequenceResult result;

        public ParentAxisResult(QueryContext context) {
            super(context);
        }

        public XPathValue getValue() {
            this.result = operand.evaluate(context, true);
            XPathValue value = result.getValue();
            // When the operand yields no value, the result is null instead of an exception.
            return value == null ? null : value.getParentNodeImpl();
        }
    }
}
