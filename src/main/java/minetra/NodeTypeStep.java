/*
 * Yields at most one node and keeps it only when its node type matches type. For a type-301 or
 * type-302 context that node is the referenced node; for any other context it is the parent within
 * rootNode. firstMatch returns it with count 1 and nextNode always ends the sequence. lastPosition
 * repeats the same test to report 1 or 0 and caches the answer in cachedIndex.
 */
package minetra;

public class NodeTypeStep extends TypedExpression {
  public NodeTypeStep(final short type) throws XPathException {
    super(type);
  }

  public MinetraNode firstNode() throws XPathException {
    return firstMatch();
  }
  public MinetraNode firstMatch() throws XPathException {
    count = 0;
     if(contextNode.getNodeType()==301) {
      currentNode = contextNode.getNodeRef();
    } else if(contextNode.getNodeType()==302) {
      currentNode = contextNode.getPosition().getNodeRef();
    } else {
      currentNode = contextNode.getParentWithin(rootNode);
    }
    // A null candidate, such as a missing parent, gives an empty result with count 0.
    if(currentNode==null) return currentNode;
    short cType = currentNode.getNodeType();
    // a text test also accepts node type 4
    if(type==3) {
      if((cType == 3) || (cType == 4)) {
	count++;
	return currentNode;
      }
    }
    else if(cType==type) {
      count++;
      return currentNode;
    }
    currentNode = null;
    return currentNode;
    
  }
  public MinetraNode nextNode() throws XPathException {
    // Never any more 
    currentNode = null;
    return currentNode;
  }
  public int lastPosition() throws XPathException {
    if(cachedIndex!=-1) return cachedIndex;
    cachedIndex = 0;
    MinetraNode cNode;
     if(contextNode.getNodeType()==301) {
      cNode = contextNode.getNodeRef();
    } else if(contextNode.getNodeType()==302) {
      cNode = contextNode.getPosition().getNodeRef();
    } else {
      cNode = contextNode.getParentWithin(rootNode);
    }
    if(cNode==null) return cachedIndex;
    short cType = cNode.getNodeType();

    if(type==3) {
      if((cType == 3) || (cType == 4)) {
	cachedIndex = 1;
      }
    }
    else if(cType==type) cachedIndex = 1;
    return cachedIndex;
  }
  /**
   * The clone carries only the type test.
   */
  public NodeIteratorBase cloneIterator() throws XPathException {
    return new NodeTypeStep(type);
  }
}
