/*
 * Each evaluation resets a prepared node iterator to the current context node, position, node set
 * and root, then returns it as a node-set value.
 */
package minetra;

/**	
 * Expression whose value is a given node set.
 */			
 
public class NodeSetExpression extends NodeQueryBase 
{

  private NodeIteratorBase nodeIterator;
  
  public NodeSetExpression(NodeIteratorBase n) throws XPathException
  {
    nodeIterator = n;
  }

  @Override
  public XPathObject evaluate() throws XPathException
  {
    nodeIterator.reset(context, currentNode, position, nodeSet, rootNode);
  	return new NodeSetValue(nodeIterator);
  }

}
