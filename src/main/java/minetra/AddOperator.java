package minetra;

public class AddOperator extends BinaryOperator
{
  public XPathObject combine(XPathObject a, XPathObject b)
    throws XPathException
  {
    // The sum from add is wrapped as a number value.
    return new NumberValue(a.add(b));
  }
}
