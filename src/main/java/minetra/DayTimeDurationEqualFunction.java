package minetra;

/**
 * op:dayTimeDuration-equal.
 */
public class DayTimeDurationEqualFunction extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        checkArgType(args[0], (short) 346);
        checkArgType(args[1], (short) 346);
        DayTimeDuration v1 = args[0].asDayTimeDuration();
        DayTimeDuration v2 = args[1].asDayTimeDuration();
        return BooleanValue.valueOf(v1.equalTo(v2, null));
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301, (short) 0);
    }
}
