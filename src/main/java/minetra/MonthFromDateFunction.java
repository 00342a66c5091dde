package minetra;

public class MonthFromDateFunction extends SignatureFunctionBase
{
    /**
     * Exactly one argument is accepted.
     */
    public boolean acceptsArgCount(int nargs)
    {
        return nargs==1;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
    {
        // A null argument yields null instead of a type error.
        if (args[0] == null) return null;
        checkArgType(args[0], (short) 339);
        XsdDate v = args[0].asDate();
        // returns the month part of the date
        return new IntegerValue(v.getMonth());
    }
}
