package minetra;

public class YearsFromDurationFunction extends SignatureFunctionBase
{
	public boolean acceptsArgCount(int argc)
	{
		return argc == 1;
	}

	public XPathValue evaluate(ParseLocation aSlot,QueryContext context, XPathValue [] someArgs)
	{
		// An empty argument gives an empty result. Otherwise it must have type 345, and its year
		// count is returned.
		if (someArgs[0] == null)
			return null;
		checkArgType(someArgs[0], (short) 345);

		YearMonthDurationValue ym = someArgs[0].asYearMonthDuration();
		return new IntegerValue(ym.getYear());
	}
}
