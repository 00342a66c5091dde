package minetra;

public class TimeEqualOperator extends AbstractFunction
{

  public TimeEqualOperator()
  {
  }

  public boolean acceptsArgCount(int argc)
  {
    return argc == 2;
  }

  public XPathValue evaluate(ParseLocation fun, QueryContext context, XPathValue[] args)
  {
  	TimeValue arg0, arg1;
        // Both arguments must pass the type 338 check before being converted to time values. They
        // are compared without a collator.
        checkArgType(args[0], (short) 338);
        checkArgType(args[1], (short) 338);
        arg0 = args[0].asTime();
        arg1 = args[1].asTime();
	boolean result = arg0.equalTo( arg1, null );
	return BooleanValue.valueOf( result );
  }

  public SequenceTypeInfo getSignature() 
  {
  	return new SequenceTypeInfo( (short) 301, (short) 0 ); 
  }

}
