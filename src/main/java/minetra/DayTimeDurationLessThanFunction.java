package minetra;

/**
 *  xs:dayTimeDuration
 */

public class DayTimeDurationLessThanFunction extends AbstractFunction {
    
    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    /**
     * acceptsArgCount admits exactly two arguments. Both must pass the same type check before
     * conversion, and the result is whether the first is less than the second.
     */
    public XPathValue evaluate(ParseLocation fi, QueryContext ctx, XPathValue[] args) {
        checkArgType(args[0], (short) 346);
        checkArgType(args[1], (short) 346);
        DayTimeDuration dayTimeDuration0 = args[0].toDayTimeDuration();
        DayTimeDuration dayTimeDuration1 = args[1].toDayTimeDuration();
        boolean result = dayTimeDuration0.lessThan(dayTimeDuration1, null);
        return BooleanValue.valueOf( result );
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301, (short) 0);
    }
}
