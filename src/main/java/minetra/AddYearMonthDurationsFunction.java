package minetra;

public class AddYearMonthDurationsFunction extends AbstractFunction
{
    public boolean acceptsArgCount(int nargs)
    {
        return nargs == 2;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
    {
        // Both arguments are checked against type 345. The result is their sum via plus.
        checkArgType(args[0], (short) 345);
        checkArgType(args[1], (short) 345);                
        YearMonthDurationValue v1 = args[0].asYearMonthDuration();
        YearMonthDurationValue v2 = args[1].asYearMonthDuration();
        return v1.plus((XPathValue) v2);
    }

    @Override
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 345, (short) 0);
    }
}
