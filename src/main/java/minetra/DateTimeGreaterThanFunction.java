package minetra;

public class DateTimeGreaterThanFunction extends AbstractFunction {

	public boolean acceptsArgCount(int nargs){
		return nargs==2;
	}// acceptsArgCount
	
	/**
	 * Returns whether the first date-time is greater than the second, as greaterThan decides with a null
	 * second argument; both arguments pass the same type check.
	 */
	public XPathValue evaluate(ParseLocation info,QueryContext context,XPathValue[] args) {
		checkArgType(args[0], (short) 337); 
		checkArgType(args[1], (short) 337);		
		DateTimeValue d1 = args[0].asDateTime();
		DateTimeValue d2= args[1].asDateTime();
		boolean b= d1.greaterThan(d2,null);
		return(BooleanValue.valueOf(b));
	} //evaluate
	
	public SequenceTypeInfo getSignature(){
		return new SequenceTypeInfo((short) 301,(short) 0);
	}
}// class DateTimeGreaterThanFunction
