package minetra;

public class AddYearMonthDurationToDateFunction extends AbstractFunction
{

  public boolean acceptsArgCount(int nargs)
  {
    // Exactly two arguments.
    return nargs == 2;
  }

  public XPathValue evaluate(ParseLocation info,
                             QueryContext context,
                             XPathValue[] args) {
    // Both arguments are type-checked before conversion; the result is the date plus the duration.
    checkArgType(args[0],(short)339);
    checkArgType(args[1],(short)345);
    XsdDate a0 = args[0].asDate();
    YearMonthDurationValue a1 = args[1].asYearMonthDuration();
    return a0.plus((XPathValue)a1);
  }  

  public SequenceTypeInfo getSignature()
  {
    // The result type code is the same as the first argument's.
    return new SequenceTypeInfo((short)339,(short)0);
  }
}
