package minetra;

/**
 * XPath boolean(): the boolean value of the argument.
 */
public class BooleanValueExpr extends NodeQueryBase {
  private NodeQueryBase input;

  public BooleanValueExpr(NodeQueryBase p0) throws XPathException {
    super();
    input=p0;
  }

  public XPathObject evaluate() throws XPathException {
    input.setContext(context,currentNode,position,nodeSet,rootNode);
    return new BooleanObject(input.evaluate().toBoolean());
  }
}
