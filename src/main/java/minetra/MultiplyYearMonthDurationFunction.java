package minetra;

public class MultiplyYearMonthDurationFunction extends AbstractFunction {
	public MultiplyYearMonthDurationFunction() {
	}

	public boolean acceptsArgCount(int nrOfArgs) {
		return nrOfArgs == 2;
	}

	public XPathValue evaluate(ParseLocation fi, QueryContext context, XPathValue args[]) {
		// Both argument types are checked before conversion; the result is the first value scaled
		// by the second.
		checkArgType(args[0], (short) 345);
		checkArgType(args[1], (short) 304);
		YearMonthDurationValue v1 = args[0].asYearMonthDuration();
		DecimalValue v2 = new DecimalValue(args[1].asDecimal());
		return v1.multipliedBy(v2);
	}

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 345, (short) 0);
	}
}
