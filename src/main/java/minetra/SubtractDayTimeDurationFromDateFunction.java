package minetra;

/**
 * op:subtract-dayTimeDuration-from-date: the date moved back by the duration.
 */
public class SubtractDayTimeDurationFromDateFunction extends AbstractFunction {

    public boolean acceptsArgCount(int argc) {
        return argc == 2;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        checkArgType(args[0], (short) 339);
        checkArgType(args[1], (short) 346);
        XsdDate date = args[0].asDate();
        DayTimeDuration duration = args[1].asDayTimeDuration();
        return date.minus(duration);
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 339, (short) 0);
    }
}
