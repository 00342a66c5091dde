package minetra;

public class AddDayTimeDurationsFunction extends AbstractFunction {
	
  public boolean acceptsArgCount(int c) {
   	return c == 2;
  }

	public XPathValue evaluate(ParseLocation info,QueryContext context,XPathValue args[]) {
		// Both checks run before either conversion.
		checkArgType(args[0],(short) 346);
		checkArgType(args[1],(short) 346);
		DayTimeDuration d1 = args[0].asDayTimeDuration();
		DayTimeDuration d2 = args[1].asDayTimeDuration();
		// The result is a duration, matching signature type 346.
		return d1.plus((XPathValue) d2);
	}

  public SequenceTypeInfo getSignature() {
    return new SequenceTypeInfo((short) 346,(short) 0);
  }

}
