package minetra;

/**
 * One-argument function that converts its argument to an integer value;
 * an empty argument gives an empty result.
 */
public class HoursFromTimeFunction extends SignatureFunctionBase
{
    /**
     * {@inheritDoc}
     */
    public boolean acceptsArgCount(int nargs)
    {
        return nargs == 1;
    }

    /**
     * {@inheritDoc}
     */
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
    {
        if (args[0] == null)
        {
            return null;
        }
        // The type check runs before the conversion, so a mismatched argument fails here and not
        // inside asTime.
        checkArgType(args[0],(short)338);
    	TimeValue v=args[0].asTime();
    	return new IntegerValue(v.getHour()); 
    }
}
