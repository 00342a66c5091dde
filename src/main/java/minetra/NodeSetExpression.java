package minetra;

/**	
 * Expression whose value is a given node set.
 */			
 
public class NodeSetExpression extends Expression 
{

  private NodeIterator2 nodeSet4;
  
  public NodeSetExpression(NodeIterator2 n) throws XPathException
  {
    nodeSet4 = n;
  }

  @Override
  public ResultValue evaluate() throws XPathException
  {
    // The same iterator is reset with the current context on every evaluation and wrapped in a new
    // value.
    nodeSet4.reset(environment, contextNode, contextPosition, contextSize, variables);
  	return new NodeSetValue(nodeSet4);
  }

}
