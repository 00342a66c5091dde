package minetra;

/**
 * op:subtract-yearMonthDurations: the first year-month duration minus the second.
 */
public class SubtractYearMonthDurationsFunction extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        checkArgType(args[0], (short) 345);
        checkArgType(args[1], (short) 345);
        YearMonthDurationValue v1 = args[0].asYearMonthDuration();
        YearMonthDurationValue v2 = args[1].asYearMonthDuration();
        return v1.minus(v2);
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 345, (short) 0);
    }
}
