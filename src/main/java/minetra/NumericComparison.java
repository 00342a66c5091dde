package minetra;

import com.minetra.error.MinetraException;

/** Numeric comparison of two arguments, using the operator chosen at construction:
 * 0 for equalTo, 1 for greaterThan, 2 for lessThan.
 */
public class NumericComparison extends AbstractFunction
{
    private short operator;
    public NumericComparison(short operator) {
        this.operator = operator;
    }

    public boolean acceptsArgCount(int nargs) {
        return nargs==2;
    }

    public XPathValue evaluate(ParseLocation finfo, QueryContext context, XPathValue[] args) {
        if (args[0]==null || args[1]==null) throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"null argument to numeric comparison");
        XPathValue val1 = args[0].toDouble();
        XPathValue val2 = args[1].toDouble();
        // An operator outside 0 to 2 is accepted by the constructor and fails only here, as an
        // internal error. For the arguments 3 and 2 with operator 1, the result is true.
        switch (operator) {
        case 0:
            return BooleanValue.valueOf(val1.equalTo(val2,null));
        case 1:
            return BooleanValue.valueOf(val1.greaterThan(val2,null));
        case 2:
            return BooleanValue.valueOf(val1.lessThan(val2,null));
        default:
            throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR);
        }
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301, (short) 0);
    }
}
