/*
 * Wraps an operand and always evaluates it with the ordered flag set to true, whatever the caller
 * asks for. The result type and every result operation are passed straight to the operand's own
 * result.
 */
package minetra;

public class OrderedExpression extends UnaryExpression {

    // Evaluates its operand in document order, without any further processing
    public OrderedExpression(ParseLocation info, ExpressionBase operand) {
        super(info, operand);
    }

    @Override
    public SequenceResult evaluate(QueryContext context, boolean ordered) {
        // The ordered argument is not used; OrderedResult always passes true.
        return new OrderedResult(context);
    }

    @Override
    public SequenceTypeInfo resultType() {
        return operand.resultType();
    }

    private class OrderedResult extends SequenceResult {
        private SequenceResult source;

        public OrderedResult(QueryContext context) {
            super(context);

            source = operand.evaluate(context, true);
        }

        public XPathValue nextValue() {
            return source.nextValue();
        }

        public XPathValue lastValue() {
            // Answers with the source's getValue.
            return source.getValue();
        }

        public boolean effectiveBoolean() {
            return source.effectiveBoolean();
        }

        public long count() {
            return source.count();
        }

        public int getFlags() {
            return source.getFlags();
        }

        public boolean isOrdered() {
            return source.isOrdered();
        }
    }

}
