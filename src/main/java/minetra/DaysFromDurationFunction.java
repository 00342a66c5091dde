package minetra;

/**
 * Returns the days of its single duration argument.
 */
public class DaysFromDurationFunction extends SignatureFunctionBase {

    /**
     * Exactly one argument is accepted, and evaluate reads only args[0].
     */
    @Override
    public boolean acceptsArgCount(int nargs) {
        return (nargs == 1);
    }

    @Override
    public XPathValue evaluate(ParseLocation info, QueryContext context,
            XPathValue[] args) {
        XPathValue arg = args[0];
        // A null argument gives a null result, before any type check runs.
        if (arg == null) {
            return null;
        }
        // check argument type
        checkArgType(arg, (short) 346);

        DayTimeDuration dayTimeDuration = arg.asDayTimeDuration();
        return new IntegerValue(dayTimeDuration.getDay());
    }
}
