package minetra;

/**
 * Accepts exactly two arguments.
 */
public class SubtractYearMonthDurationFromDateTimeFunction extends AbstractFunction
{
  public boolean acceptsArgCount(int nargs)
  {
    return nargs == 2;
  }

  /**
   * Subtracts the duration in the second argument from the date-time in the first, after checking
   * both argument types.
   */
  public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
  {

    this.checkArgType(args[0], (short) 337);
    this.checkArgType(args[1], (short) 345);

    DateTimeValue leftValue = args[0].asDateTime();
    YearMonthDurationValue rightValue = args[1].asYearMonthDuration();

    return leftValue.minus(rightValue);
  }

  public SequenceTypeInfo getSignature()
  {
    return new SequenceTypeInfo((short) 337, (short) 0);
  }

}
