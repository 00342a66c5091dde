package minetra;

public class SubtractYearMonthDurationFromDateFunction extends AbstractFunction {

	public boolean acceptsArgCount(int nargs){
		return nargs==2;
	}// acceptsArgCount
	
	/**
	 * Subtracts the second argument, read as a year-month duration, from the first, read as a
	 * date; both argument types are checked first.
	 */
	public XPathValue evaluate(ParseLocation info,QueryContext context,XPathValue[] args) {
		checkArgType(args[0], (short) 339); 
		checkArgType(args[1], (short) 345);		
		XsdDate d1 = args[0].asDate();
		YearMonthDurationValue d2= args[1].asYearMonthDuration();
		return d1.minus(d2);
	} //evaluate
	
	public SequenceTypeInfo getSignature(){
		return new SequenceTypeInfo((short) 339,(short) 0);
	}
}// class SubtractYearMonthDurationFromDateFunction
