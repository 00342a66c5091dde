package minetra;

public class DateGreaterThanFunction extends AbstractFunction
{

  public boolean acceptsArgCount(int nargs)
  {
    return nargs == 2;
  }

  /**
   * Both arguments must have type 339. The result is true only when the first date is after the
   * second.
   */
  public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
  {
    checkArgType(args[0], (short) 339);
    checkArgType(args[1], (short) 339);
    XsdDate v1 = args[0].asDate();
    XsdDate v2 = args[1].asDate();
    boolean result = v1.greaterThan(v2, null);
    return BooleanValue.valueOf(result);
  }
  
  public SequenceTypeInfo getSignature() {
    return new SequenceTypeInfo((short) 301, (short) 0);
  }
}
