package minetra;

public class MinutesFromDateTimeFunction extends SignatureFunctionBase 
{

	@Override
	public boolean acceptsArgCount(int nargs) 
	{
		return (nargs == 1);  
	}
	
	@Override
	public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) 
	{
		if (args[0] == null) return null;  
		checkArgType(args[0], (short) 337);
		
		// The result is the date-time's minutes component (0 to 59) as an integer. Empty input
		// gives an empty result.
		DateTimeValue dtv = args[0].asDateTime();
		return new IntegerValue(dtv.getMinute());   
	}

}
