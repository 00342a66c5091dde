/*
 * Iterates, in document order, the type-1 siblings that come before the context node under its
 * parent within rootNode. firstMatch scans from the parent's first child and sets count to the
 * number of such siblings, taken from lastPosition. Each nextNode step moves forward and
 * decrements count, stopping at the context node. A context node of type 2, 202, 301 or 302, or
 * the root itself, gives no result.
 */
package minetra;

public class NodeAxisIterator extends NodeIteratorBase {
  public NodeAxisIterator() throws XPathException {
  }

  public MinetraNode firstNode() throws XPathException {
    return firstMatch();
  }
  public MinetraNode firstMatch() throws XPathException {
    count = 0;
    if(contextNode.getNodeType() == 2 ||
       contextNode.getNodeType() == 202 ||
       contextNode.getNodeType() == 301 ||
       contextNode.getNodeType() == 302) {
      currentNode = null; // No following, preceding nodes  
      return currentNode;
    }

    if(contextNode.equals(rootNode)) {
      currentNode = null; // root has no siblings
      return currentNode;
    }
    
    currentNode = (MinetraNode)contextNode.getParentWithin(rootNode).getFirstChild();
    while(!contextNode.equals(currentNode)) {
      if((currentNode.getNodeType() == 1)) {
		count = lastPosition();
		return currentNode;
      }
      currentNode = (MinetraNode)currentNode.getNextSibling();
    }
    currentNode = null; // no more siblings
    return currentNode;
  }
  public MinetraNode nextNode() throws XPathException {
    currentNode = (MinetraNode)currentNode.getNextSibling();
    while(!contextNode.equals(currentNode)) {
      if((currentNode.getNodeType() == 1)) {
		count--;
		return currentNode;
      }
      currentNode = (MinetraNode)currentNode.getNextSibling();
    }
    currentNode = null; // no more siblings
    return currentNode;
  }
  /**
   * Counts by walking back from the context node; a cachedIndex of -1 means the count is not yet
   * computed. Example: children e1, text, e2, context give 2, so firstMatch returns e1 with count
   * 2 and nextNode then returns e2 with count 1.
   */
  public int lastPosition() throws XPathException {
    if(cachedIndex!=-1) return cachedIndex;
    cachedIndex = 0;
    if(contextNode.getNodeType() == 2 ||
       contextNode.getNodeType() == 202 ||
       contextNode.getNodeType() == 301 ||
       contextNode.getNodeType() == 302) {
      return cachedIndex;
    }

    if(contextNode.equals(rootNode)) return cachedIndex;
    
    // Scan back to find all elements
    MinetraNode cNode = (MinetraNode)contextNode.getPreviousSibling();
    while(cNode!=null) {
      if(cNode.getNodeType() == 1) cachedIndex++;
      cNode = (MinetraNode)cNode.getPreviousSibling();
    }
    return cachedIndex;
  }

  public NodeIteratorBase cloneIterator() throws XPathException {
    return new NodeAxisIterator();
  }
}
