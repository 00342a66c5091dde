package minetra;

public class AddDayTimeDurationToDateFunction extends AbstractFunction
{
	public boolean acceptsArgCount(int argc)
	{
		return argc == 2;
	}

	public XPathValue evaluate(ParseLocation aSlot,QueryContext context, XPathValue [] someArgs)
	{
		// The first argument must have type 339 and the second 346. The result is the date moved
		// by the duration.
		checkArgType(someArgs[0], (short) 339);
		checkArgType(someArgs[1], (short) 346);
		XsdDate date = someArgs[0].asDate();
		DayTimeDuration duration = someArgs[1].asDayTimeDuration();
		return date.plus((XPathValue) duration);
	}

	public SequenceTypeInfo getSignature()
	{
		return new SequenceTypeInfo((short) 339, (short) 0);
	}
}
