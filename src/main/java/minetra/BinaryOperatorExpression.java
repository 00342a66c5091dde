package minetra;

/**
 * An internal data structure representing an expression that applies a binary
 * arithmetic operator
 */
public class BinaryOperatorExpression extends BinaryExpr {

    private int operator;

    /**
     * Public constructor
     *
     */
    public BinaryOperatorExpression (
            ParseLocation f,
            int operator,
            ExpressionBase leftOperand,
            ExpressionBase rightOperand) {
        super(f, leftOperand, rightOperand);
        this.operator = operator;
    }

    public SequenceResult evaluate(QueryContext c, boolean ordered) {
        // Both operands are evaluated in order, and a single value is taken from each.
        SequenceResult result1 = left.evaluate(c, true);
        SequenceResult result2 = right.evaluate(c, true);
        XPathValue v1 = result1.getValue();
        XPathValue v2 = result2.getValue();
        XPathValue result = null;
        // If either operand is empty, no operator is applied and the result is empty.
        if (v1 != null && v2 != null) {
            // Operator codes 0 to 5 select plus, minus, multiply, divide, integer divide and mod;
            // any other code leaves the result empty.
            switch(operator){
                case 0 :
                    result = v1.plus(v2);
                    break;
                case 1 :
                    result = v1.minus(v2);
                    break;
                case 2 :
                    result = v1.multipliedBy(v2);
                    break;
                case 3 :
                    result = v1.dividedBy(v2);
                    break;
                case 4 :
                    result = v1.integerDivide(v2);
                    break;
                case 5 :
                    result = v1.mod(v2);
                    break;
            }
        }
        // if either is null, the result is empty
        return new SingleValueResult(result);
    }

    /**
     * Get the static type signature of the operation's result
     *
     * @return the result type
     */
    public SequenceTypeInfo resultType() {
        return new SequenceTypeInfo((short) 450, (short) 0);
    }

}
