/*
 * Implements a two-operand arithmetic function: both arguments become double values, and the
 * operator code given to the constructor picks the operation.
 */
package minetra;

import com.minetra.error.MinetraException;

public class ArithmeticExpr extends AbstractFunction {

    public ArithmeticExpr(short op) {
        operator = op;
    }

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        if (args[0] == null || args[1] == null) throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "null argument to numeric arithmetic operation");
        // both operands are converted to doubles before the operation
        XPathValue v1 = args[0].toDouble();
        XPathValue v2 = args[1].toDouble();
        // Codes 0 to 5 select plus, minus, multiply, divide, integer divide and mod; any other
        // code is an internal error.
        switch (operator) {
        case 0:
            return v1.plus(v2);
        case 1:
            return v1.minus(v2);
        case 2:
            return v1.multipliedBy(v2);
        case 3:
            return v1.dividedBy(v2);
        case 4:
            return v1.integerDivide(v2);
        case 5:
            return v1.mod(v2);
        default:
            throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR);
        }
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 450, (short) 0);
    }

    private short operator;
      
}
