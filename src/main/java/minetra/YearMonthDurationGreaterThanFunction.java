package minetra;

public class YearMonthDurationGreaterThanFunction extends AbstractFunction {
	/**
	 * @see AbstractFunction#acceptsArgCount(int)
	 */
	public boolean acceptsArgCount(int nargs) {
		return nargs == 2;
	}

	/**
	 * @see AbstractFunction#evaluate(ParseLocation, QueryContext, XPathValue[])
	 */
	public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
		// Both arguments must pass the type 345 check before they are converted.
		checkArgType(args[0], (short) 345);
		checkArgType(args[1], (short) 345);

		YearMonthDurationValue v1 = args[0].asYearMonthDuration();
		YearMonthDurationValue v2 = args[1].asYearMonthDuration();
		// greaterThan is called with null as its second argument.
		boolean result = v1.greaterThan(v2, null);

		return BooleanValue.valueOf(result);
	}

	/** {@inheritDoc} */
	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo(
			(short) 301,
			(short) 0);
	}
}
