package minetra;

/**
 * This class evaluates a time value plus a day-time duration.
 */
public class AddDayTimeDurationToTimeFunction extends AbstractFunction
{

    /**
     * Checks if the given number is a valid argument count.
     */
    public boolean acceptsArgCount(int nargs)
    {
        return (nargs == 2);
    }

    /**
     * Evaluates this primary expression on the given input
     */
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
    {
        // Both arguments are type-checked before conversion, so asTime and asDayTimeDuration
        // receive only values of types 338 and 346.
        checkArgType(args[0], (short) 338);
        checkArgType(args[1], (short) 346);
        TimeValue v1 = args[0].asTime();
        DayTimeDuration v2 = args[1].asDayTimeDuration();
        return v1.plus((XPathValue) v2);
    }

    public SequenceTypeInfo getSignature()
    {
        return new SequenceTypeInfo((short) 338, (short) 0);
    }

}
