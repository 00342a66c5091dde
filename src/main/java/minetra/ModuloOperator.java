package minetra;

public class ModuloOperator extends BinaryOperator {

  // combines the two operand values
  public XPathObject combine(XPathObject l, XPathObject r)  throws XPathException  {
    return new NumberValue(l.modulo(r));
  }

}
