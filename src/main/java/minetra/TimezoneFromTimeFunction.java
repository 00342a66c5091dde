package minetra;

/**
 * fn:timezone-from-time: the time zone of a time as a string such as "+02:00" or "Z"; a time
 * without time zone gives the empty sequence.
 */
public class TimezoneFromTimeFunction extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        if (args[0] == null) {
            return null;
        }
        checkArgType(args[0], (short) 338);
        TimeValue v = args[0].asTime();
        if (!v.getHasTimeZone()) {
            return null;
        }
        return new StringValue(v.formatTimeZone());
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 318, (short) 3);
    }
}
