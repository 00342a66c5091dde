/*
 * Applies a unary plus or minus to the value of one operand expression.
 */
package minetra;

public class UnaryPlusMinusExpression extends UnaryExpression {

    private int operator;

    public SequenceTypeInfo resultType() {
        return new SequenceTypeInfo((short) 450, (short) 0);
    }

    public UnaryPlusMinusExpression(ParseLocation info, int operator, ExpressionBase operand) {
        super(info, operand);
        this.operator = operator;
    }

    public XPathValue evaluateUnary(QueryContext context, boolean ordered) {
        XPathValue v = operand.evaluate(context, true).getValue();
        XPathValue result = null;
        // An empty operand gives null, and evaluate wraps that null in a SingleValueResult.
        if(v == null) {
            return null;
        }
        // Operator 0 changes no sign but converts the value to double. Any other operator negates
        // the value and keeps its class for codes 303, 302, 304 and 305 (DoubleValue, FloatValue,
        // DecimalValue and IntegerValue). The integer case also keeps the operand's node type, and
        // every other code falls back to negating as a double.
        if(operator == 0) {
            result = v.toDouble();
        } else {
            short type = v.typeCode();
            if(type == 303) {
                result = new DoubleValue(-v.asDouble());
            } else if(type == 302) {
                result = new FloatValue(-v.asFloat());
            } else if(type == 304) {
                result = new DecimalValue(v.asDecimal().negate());
            } else if(type == 305) {
                short actualType = v.getNodeType();
                result = new IntegerValue(v.asInteger().negate(), actualType);
            } else {
                result = new DoubleValue(-v.asDouble());
            }
        }
        return result;
    }

    public SequenceResult evaluate(QueryContext context, boolean ordered) {
        return new SingleValueResult(evaluateUnary(context, ordered));
    }
}
