package minetra;

public class TimezoneFromDateFunction extends AbstractFunction
{

	public boolean acceptsArgCount(int nargs)
	{
		return nargs == 1;
	}

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
	{
		// A null argument, or a date without time zone, yields null; otherwise the argument must
		// have type 339, and its time zone is returned as a string.
		if(args[0] == null) return null;
		checkArgType(args[0], (short) 339);
		XsdDate v = args[0].asDate();
		if (!v.getHasTimeZone()) return null;
        return new StringValue(v.formatTimeZone());
    }

    public SequenceTypeInfo getSignature()
	{
        return new SequenceTypeInfo((short) 318, (short) 3);
    }
}
