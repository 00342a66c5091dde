package minetra;

public class MonthsFromDurationFunction extends SignatureFunctionBase {

	public boolean acceptsArgCount(int nargs) {
		return (nargs == 1);
	}

	/**
	 * An empty argument gives an empty result. The type is checked before the component is read.
	 */
	public XPathValue evaluate(ParseLocation info, QueryContext context,
			XPathValue[] args) {
		if (args[0] == null)
			return null;
		
		checkArgType(args[0], (short) 345);
		YearMonthDurationValue duration = args[0].asYearMonthDuration();
		return new IntegerValue(duration.getMonth());
	}
}
