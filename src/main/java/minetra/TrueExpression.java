/*
 * Evaluates to the boolean true, ignoring any context.
 */
package minetra;

public class TrueExpression extends NodeQueryBase {


  public TrueExpression() throws XPathException {
  }

  public XPathObject evaluate() throws XPathException {
    return new BooleanObject(true);
  }
}
