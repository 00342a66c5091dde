package minetra;

/**
 * XPath not(): true when the boolean value of the argument is false.
 */
public class NotExpr extends NodeQueryBase {
  private NodeQueryBase input;

  public NotExpr(NodeQueryBase p0) throws XPathException {
    super();
    input=p0;
  }

  public XPathObject evaluate() throws XPathException {
    input.setContext(context,currentNode,position,nodeSet,rootNode);
    return new BooleanObject(!input.evaluate().toBoolean());
  }
}
