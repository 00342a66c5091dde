package minetra;

public class HoursFromDurationFunction extends SignatureFunctionBase 
{
  public boolean acceptsArgCount(int nbArgs) 
  {
    return nbArgs == 1;
  }
	public XPathValue evaluate( ParseLocation fi, QueryContext ctxt, XPathValue[] args )
  {
    // An empty argument gives a null result instead of an error.
    if(args[0] == null)
    {
      return null;
    }
    checkArgType(args[0], (short) 346);
		DayTimeDuration duration = args[0].asDayTimeDuration();
		return new IntegerValue(duration.getHour());
	}
}
