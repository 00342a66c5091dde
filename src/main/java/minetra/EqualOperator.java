package minetra;

public class EqualOperator extends BinaryOperator
{
  /**
   * Wraps the equality test in a BooleanObject; an XPathException from it propagates to the caller.
   */
  @Override
  public XPathObject combine(XPathObject arg1, XPathObject arg2) throws XPathException
  {
    return new BooleanObject(arg1.isEqualTo(arg2));
  }


}
