package minetra;

public class AddFunction extends BinaryOperator
{
  /**
   * Wraps the equality test in a BooleanObject; an XPathException from it propagates to the caller.
   */
  @Override
  public XPathValue2 combine(XPathValue2 arg1, XPathValue2 arg2) throws XPathException
  {
    return new BooleanObject(arg1.isEqualTo(arg2));
  }


}
