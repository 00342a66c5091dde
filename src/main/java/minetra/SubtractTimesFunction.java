package minetra;

/**
 * op:subtract-times: the day-time duration from the second time to the first.
 */
public class SubtractTimesFunction extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        checkArgType(args[0], (short) 338);
        checkArgType(args[1], (short) 338);
        TimeValue first = args[0].asTime();
        TimeValue second = args[1].asTime();
        return first.minus(second);
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 346, (short) 0);
    }
}
