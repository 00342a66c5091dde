package minetra;

public class ValueBinaryOperator extends BinaryOperator {

  // combines the two operand values
  public XPathValue2 combine(XPathValue2 l, XPathValue2 r)  throws XPathException  {
    return new NumberValue(l.modulo(r));
  }

}
