package minetra;

/** Returns the hours component of a dateTime argument. **/
public class HoursFromDateTimeFunction extends SignatureFunctionBase {
    public HoursFromDateTimeFunction() {
    }

    public boolean acceptsArgCount(int nargs) {
        return nargs==1;
    }

    public XPathValue evaluate(ParseLocation finfo, QueryContext context, XPathValue[] args) {
        // A null argument gives a null result instead of a type error.
        if (args[0]==null) {
            return null;
        } else {
            // The type is checked before asDateTime is called.
            checkArgType(args[0],(short) 337);
            DateTimeValue v = args[0].asDateTime();
            return new IntegerValue(v.getHour());
        }
    }
}
