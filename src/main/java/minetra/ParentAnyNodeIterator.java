/*
 * Chooses the node that a reference context of type 301 or 302 points to, or otherwise the
 * context's parent within rootNode. firstMatch sets count to 1 when a node is found, and nextNode
 * always ends the sequence. lastPosition repeats the same choice to report 0 or 1 without moving
 * the iterator.
 */
package minetra;

/**
 * Iterator yielding at most one node, reached from the context node.
 */
public class ParentAnyNodeIterator extends NodeIteratorBase {

  public ParentAnyNodeIterator() throws XPathException {
  }

  public MinetraNode firstNode() throws XPathException {
    return firstMatch();
  }

  public MinetraNode firstMatch() throws XPathException {
    count = 0;
    // Type 301 and 302 contexts yield the node they refer to. Any other context yields
    // getParentWithin(rootNode).
    if (contextNode.getNodeType() == 301) {
      currentNode = contextNode.getNodeRef();
    } else if (contextNode.getNodeType() == 302) {
      currentNode = contextNode.getPosition().getNodeRef();
    } else {
      currentNode = contextNode.getParentWithin(rootNode);
    }
    // With no node found, count stays 0.
    if (currentNode == null) {
      return currentNode;
    }
    count++;
    return currentNode;
  }

  public MinetraNode nextNode() throws XPathException {
    currentNode = null;
    return currentNode;
  }

  public int lastPosition() throws XPathException {
    if (cachedIndex != -1) {
      return cachedIndex;
    }

    cachedIndex = 0;
    MinetraNode cNode;

    if (contextNode.getNodeType() == 301)
      cNode = contextNode.getNodeRef();
    else if (contextNode.getNodeType() == 302)
      cNode = contextNode.getPosition().getNodeRef();
    else
      cNode = contextNode.getParentWithin(rootNode);
    if (cNode == null)
      return cachedIndex;
    // For example, a context with no parent within rootNode gives 0, and any found node gives 1.
    cachedIndex = 1;
    return cachedIndex;
  }

  public NodeIteratorBase cloneIterator() throws XPathException {
    return new ParentAnyNodeIterator();
  }

}
