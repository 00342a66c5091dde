package minetra;

/**
 * An internal data structure representing an expression that evaluates its operands
 * sequentially in order of their occurrence.
 */
public class SequenceExpression extends ExpressionBase {

    // The operands of this sequence expression
    private ExpressionBase[] operands;

    /**
     * Public constructor
     *
     * @param o array of operands
     */
    public SequenceExpression(ParseLocation f, ExpressionBase[] o) {
        super(f);
        operands = o;
    }

    public minetra.SequenceResult evaluate(QueryContext c, boolean ordered) {
        // A single operand needs no wrapper, so its iterator is returned directly.
        if (operands.length == 1) {
            return operands[0].evaluate(c, ordered);
        } else {
            return new SequenceResult(c, ordered, operands);
        }
    }

    /**
     * Get the return type of this expression
     *
     * @return the resulttype
     */
    public SequenceTypeInfo resultType() {
        // Requires at least one operand. The first operand's type is the starting point and is
        // then checked against every operand, including itself.
        SequenceTypeInfo t = operands[0].resultType();
        for (ExpressionBase expr : operands) {
            t.checkCompatible(expr.resultType().getSchemaType());
            t.combineCardinality(expr.resultType().getCardinality());
        }
        return t;
    }

    /**
     * Represents an expression that evaluates its operands
     * sequentially in order of their occurrence.
     */
    public static class SequenceResult extends minetra.SequenceResult {
        private minetra.SequenceResult[] results;
        private ExpressionBase[] expressions;
        private int index;
        private boolean ordered;

        public SequenceResult(QueryContext c, boolean ordered, ExpressionBase[] operands) {
            super(c);
            expressions = operands;
            results = new minetra.SequenceResult[expressions.length];
            this.ordered = ordered;

            index = 0;
            // Only the first operand is evaluated here; each later one is evaluated only when its
            // predecessor is exhausted.
            results[0] = expressions[0].evaluate(c, ordered);
        }


        /**
         * Retrieve the next value
         *
         * @return the next value, or null if there are no more values
         */
        public XPathValue nextValue() {
            while (index < results.length) {
                XPathValue v = results[index].nextValue();
                if (v != null)
                    return v;
                // Once the last operand is exhausted, null is returned without evaluating anything
                // further.
                if (++index == results.length)
                    return null;
                results[index] = expressions[index].evaluate(context, ordered);
            }
            return null;
        }

        public int getFlags() {
            return 0;
        }

        public boolean isOrdered() {
            // Reports the ordering of the operand currently being read.
            return results[Math.min(index, results.length - 1)].isOrdered();
        }
    }


}
