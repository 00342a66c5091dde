package minetra;

public class DayTimeDurationGreaterThanFunction extends AbstractFunction
{
    public boolean acceptsArgCount(int nargs)
    {
        return nargs == 2;
    }

    /**
     * Takes exactly two arguments. Each is checked against type 346 before conversion, and the
     * result is boolean.
     */
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
    {
        checkArgType(args[0], (short) 346);
        checkArgType(args[1], (short) 346);                
        DayTimeDuration v1 = args[0].asDayTimeDuration();
        DayTimeDuration v2 = args[1].asDayTimeDuration();
        boolean result = v1.greaterThan(v2, null);
        return BooleanValue.valueOf(result);
    }
    

    @Override
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301, (short) 0);
    }
}
