package minetra;

/**
 * XPath local-name(): the local part of the name of the context node, or of the first node of the
 * argument. "" when there is no node or the node has no name.
 */
public class LocalNameExpr extends NodeQueryBase {
  private NodeQueryBase input;

  public LocalNameExpr(NodeQueryBase p0) throws XPathException {
    super();
    input=p0;
  }

  public XPathObject evaluate() throws XPathException {
    MinetraNode node;
    if (input == null) {
      node = currentNode;
    }
    else {
      input.setContext(context,currentNode,position,nodeSet,rootNode);
      node = input.evaluate().toSequence().firstNode();
    }
    String name = node == null ? null : node.getLocalName();
    // An element, attribute or processing instruction without a local name (made by DOM level 1,
    // or a target) has its XPath name (name()) as local name.
    if (name == null && node != null && node.getNodeType() != 202) {
      name = node.getXPathName();
    }
    return new XPathString(name == null ? "" : name);
  }
}
