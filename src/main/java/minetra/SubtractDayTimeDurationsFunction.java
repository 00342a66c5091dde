package minetra;

public class SubtractDayTimeDurationsFunction extends AbstractFunction
{
    public boolean acceptsArgCount(int nargs)
    {
        return nargs == 2;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
    {
        // Both arguments must match type 346. The result is the first minus the second as a
        // day-time duration.
        checkArgType(args[0], (short) 346);
        checkArgType(args[1], (short) 346);
        final DayTimeDuration first =  args[0].asDayTimeDuration();
        final DayTimeDuration second =  args[1].asDayTimeDuration();
        return first.minus(second);
    }

    public SequenceTypeInfo getSignature()
    {
        return new SequenceTypeInfo((short) 346, (short) 0);
    }
}

// end of file
