/*
 * Constant expression that always evaluates to an XPath false.
 */
package minetra;

public class FalseExpression extends NodeQueryBase {
  public FalseExpression() throws XPathException {
  }

  public XPathObject evaluate()  throws XPathException{
    return new BooleanObject(false);
  }
}
