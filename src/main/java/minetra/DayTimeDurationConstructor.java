package minetra;

public class DayTimeDurationConstructor extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        // Exactly one argument. The result is a new DayTimeDuration with the same days, hours,
        // minutes, seconds and fraction.
        DayTimeDuration dtd = args[0].asDayTimeDuration();
        return new DayTimeDuration(dtd.getDays(), dtd.getHours(), dtd.getMinutes(), dtd.getSeconds(), dtd.getFraction());
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 346, (short) 0);
    }
}
