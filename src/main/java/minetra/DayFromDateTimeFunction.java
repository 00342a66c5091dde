package minetra;

/**
 * fn:day-from-dateTime.
 */
public class DayFromDateTimeFunction extends SignatureFunctionBase {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        if (args[0] == null) {
            return null;
        }
        checkArgType(args[0], (short) 337);
        DateTimeValue v = args[0].asDateTime();
        return new IntegerValue(v.getDay());
    }
}
