/*
 * Tests whether the string value of the second operand occurs anywhere in the string value of the
 * first, and returns an XPath boolean.
 */
package minetra;

public class ContainsExpression extends NodeQueryBase {
  public NodeQueryBase first;
  public NodeQueryBase second;
      
  public ContainsExpression(NodeQueryBase _first, NodeQueryBase _second) throws XPathException {
    super();
    this.first=_first;
    this.second=_second;
  }
  
  public XPathObject evaluate()  throws XPathException{
    // Both operands get this expression's context before they are evaluated, so paths inside them
    // resolve against the same current node.
    first.setContext(context,currentNode,position,nodeSet,rootNode);
    second.setContext(context,currentNode,position,nodeSet,rootNode);
    XPathObject result1 = first.evaluate();
    XPathObject result2 = second.evaluate();
    String string1 = result1.toStringValue();
    String string2 = result2.toStringValue();
    // An empty second string gives index 0, so contains("abc", "") is true.
    int i = string1.indexOf(string2);
    if (i != -1) {
      return new BooleanObject(true);
    }
    else {
      return new BooleanObject(false);
    }
  }
       
}
