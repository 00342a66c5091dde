package minetra;

/**
 * A one-argument function returning the string value of its argument.
 */
public class TimezoneFromDateTimeFunction extends AbstractFunction {

    @Override
    public boolean acceptsArgCount(int nargs) {
        return (nargs == 1);
    }

    @Override
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        // A null argument yields null without a type check.
        if (args[0] == null) {
            return null;
        }
        // The type is checked before asDateTime, so a wrong argument fails with code 337.
        checkArgType(args[0], (short)337);
        DateTimeValue v = args[0].asDateTime();
        if (!v.getHasTimeZone()) return null;
        return new StringValue(v.formatTimeZone());
    }
    
    @Override
    public SequenceTypeInfo getSignature() {
      return new SequenceTypeInfo((short)318, (short)3);
    }
}
