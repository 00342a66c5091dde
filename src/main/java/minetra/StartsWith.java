package minetra;

/**
 * XPath starts-with(): whether the string value of the first argument starts with that of the
 * second. An empty second string always gives true.
 */
public class StartsWith extends NodeQueryBase {
  public NodeQueryBase first;
  public NodeQueryBase second;

  public StartsWith(NodeQueryBase _first, NodeQueryBase _second) throws XPathException {
    super();
    this.first=_first;
    this.second=_second;
  }

  public XPathObject evaluate() throws XPathException {
    first.setContext(context,currentNode,position,nodeSet,rootNode);
    second.setContext(context,currentNode,position,nodeSet,rootNode);
    String string1 = first.evaluate().toStringValue();
    String string2 = second.evaluate().toStringValue();
    return new BooleanObject(string1.startsWith(string2));
  }
}
