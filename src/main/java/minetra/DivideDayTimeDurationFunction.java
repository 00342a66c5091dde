package minetra;

/**
 * op:divide-dayTimeDuration: a day-time duration divided by a number.
 */
public class DivideDayTimeDurationFunction extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        checkArgType(args[0], (short) 346);
        checkArgType(args[1], (short) 304);
        DayTimeDuration duration = args[0].asDayTimeDuration();
        return duration.dividedBy(new DecimalValue(args[1].asDecimal()));
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 346, (short) 0);
    }
}
