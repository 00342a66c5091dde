/*
 * Returns the namespace URI of a node as an XPath string. With no argument it uses the current
 * node; otherwise it uses the first node of the argument's sequence.
 */
package minetra;

public class NamespaceUriExpression extends NodeQueryBase {
  private NodeQueryBase input;
      
  public NamespaceUriExpression(NodeQueryBase p0) throws XPathException {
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
      XPathObject result = input.evaluate();
      NodeIteratorBase nodeSet = result.toSequence();
      node = nodeSet.firstNode();
    }
    
    // No node, a node without an XPath name, or one without a namespace URI all give the empty
    // string.
    if (node == null) {
      return new XPathString("");
    }
      
    if (node.getXPathName() == null) {
      return new XPathString("");
    }
    
    if (node.getNamespaceURI() == null) {
      return new XPathString("");
    }
    
    return new XPathString(node.getNamespaceURI());
  }
}
