/*
 * Combines two XPath operands by calling add on the first and wrapping the sum as a NumberValue.
 */
package minetra;

public class BinaryOperator3 extends BinaryOperator
{
  public XPathValue2 combine(XPathValue2 a, XPathValue2 b)
    throws XPathException
  {
    return new NumberValue(a.add(b));
  }
}
