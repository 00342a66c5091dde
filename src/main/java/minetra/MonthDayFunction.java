/*
 * Converts its single argument to a gMonthDay and returns a new value built from the converted
 * value's month, day and time-zone fields.
 */
package minetra;

/**
 * Returns a copy of its single argument as a gMonthDay value.
 */
public class MonthDayFunction extends AbstractFunction
{

	public MonthDayFunction()
	{
		super();
	}

	public boolean acceptsArgCount(int nargs)
	{
		return (nargs == 1);

	}

	public XPathValue evaluate(ParseLocation info, QueryContext context,
			XPathValue[] args)
	{

		GMonthDayValue gMonthDay = args[0].asGMonthDay();
		
		// The time-zone offset and both time-zone flags are copied unchanged into the new value.
		return new GMonthDayValue(gMonthDay.getMonth(), gMonthDay.getDay(), gMonthDay.getTimeZoneOffset(), gMonthDay.getHasTimeZone(), gMonthDay.getTimeZoneZ());

	}

	public SequenceTypeInfo getSignature()
	{
		return new SequenceTypeInfo((short) 342,
				(short) 0);
	}
}
