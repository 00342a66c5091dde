package minetra;

/**
 * fn:minutes-from-duration.
 */
public class MinutesFromDurationFunction extends SignatureFunctionBase {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        if (args[0] == null) {
            return null;
        }
        checkArgType(args[0], (short) 346);
        DayTimeDuration duration = args[0].asDayTimeDuration();
        return new IntegerValue(duration.getMinute());
    }
}
