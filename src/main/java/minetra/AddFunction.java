package minetra;

public class AddFunction extends BinaryOperator
{
  /**
   * Wraps the sum in a ComputedAmount; an AmountException from add propagates to the caller.
   */
  @Override
  public AmountValue combine(AmountValue arg1, AmountValue arg2) throws AmountException
  {
    return new ComputedAmount(arg1.add(arg2));
  }


}
