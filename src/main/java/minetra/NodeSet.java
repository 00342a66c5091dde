package minetra;

/**
 * An implementation to remove duplicate nodes (and or sort nodes in document order).
 */
public class NodeSet extends NodeIteratorBase
{

  /**
   * The iterator whose nodes are sorted.
   */
  private transient NodeIteratorBase source;

  private boolean evaluated;

  private SortedUniqueNodeSet sortedNodes;

  /**
   * The query this node set belongs to.
   */
  private transient XPathQuery owner;

  /**
   * Create a NodeSet. The source should contain all the nodes that are part of the nodeSet, but
   * the order of the nodes is irrelevant (since it will be changed).
   */
  public NodeSet(NodeIteratorBase nodeSet, XPathQuery owner) throws XPathException
  {
    this.source = nodeSet;
    this.owner = owner;
    evaluated = false;
  }

  public void reset(NodeAccessor context, MinetraNode contextNode, int position, NodeIteratorBase nodeSet,
      MinetraNode rootNode) throws XPathException
  {
    // Reset the source as well and sort again on next use.
    super.reset(context, contextNode, position, nodeSet, rootNode);
    // The source is reset with this object's fields as they stand after super.reset, so both
    // iterate over the same context.
    source.reset(context, this.contextNode, this.position, this.nodeSet, this.rootNode);
    // Clearing evaluated forces a fresh sort on the next firstMatch or lastPosition.
    evaluated = false;
  }

  public MinetraNode firstNode() throws XPathException
  {
    MinetraNode oldNode = null;
    MinetraNode cNode = source.firstMatch();
    while (cNode != null)
    {
      if (DocumentOrderComparator.documentOrder(oldNode, cNode) == -1)
      {
        cNode = source.nextNode();
      }
      else
      {
        oldNode = cNode;
        cNode = source.nextNode();
      }
    }
    return oldNode;
  }

  public MinetraNode firstMatch() throws XPathException
  {
    if (!evaluated)
    {
      sortNodes();
    }
    return sortedNodes.firstMatch();
  }

  public MinetraNode nextNode() throws XPathException
  {
    // nextNode reads sortedNodes, which stays null until firstMatch or lastPosition has run
    // sortNodes.
    return sortedNodes.nextNode();
  }

  public int getCount() throws XPathException
  {
    if (!evaluated)
    {
      sortNodes();
    }
    return sortedNodes.getCount();
  }

  /**
   * Starting over again. Only sort the nodes the first time around. The next time the cache is
   * still there.
   */
  public int lastPosition() throws XPathException
  {
    if (!evaluated)
    {
      sortNodes();
    }

    return sortedNodes.lastPosition();
  }

  /**
   * Sort the nodes for this iterator.
   */
  public void sortNodes() throws XPathException
  {
    // Don't do anything if we already did it
    if (evaluated)
    {
      return;
    }

    // The sorted set is built once and reused by later firstMatch and lastPosition calls until
    // reset.
    sortedNodes = SortedUniqueNodeSet.create(source);
    evaluated = true;
  }

  public NodeIteratorBase cloneIterator() throws XPathException
  {
    // We need a clone here, the original will keep the source that will be changed (since
    // iterators can be danamic) and the clone will keep the original source.
    return new NodeSet(source.cloneIterator(), owner);
  }

}
