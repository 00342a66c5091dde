package minetra;

public class AddOperator extends BinaryOperator
{
  public XPathValue2 combine(XPathValue2 a, XPathValue2 b)
    throws XPathException
  {
    // The sum from add is wrapped as a number value.
    return new NumberValue(a.add(b));
  }
}
