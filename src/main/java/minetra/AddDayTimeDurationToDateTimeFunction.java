package minetra;

public class AddDayTimeDurationToDateTimeFunction extends AbstractFunction
{

  public boolean acceptsArgCount(int nargs)
  {
    return nargs == 2;
  }

  /**
   * Checks both argument types first, then returns the first argument's date-time plus the second
   * argument's day-time duration.
   */
  public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
  {
    checkArgType(args[0], (short) 337);
    checkArgType(args[1], (short) 346);
    DateTimeValue v1 = args[0].asDateTime();
    DayTimeDuration v2 = args[1].asDayTimeDuration();
    return v1.plus((XPathValue) v2);
  }
  
  public SequenceTypeInfo getSignature() {
    return new SequenceTypeInfo((short) 337, (short) 0);
  }
}
