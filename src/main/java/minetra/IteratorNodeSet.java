package minetra;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;

/**
 * A node set over a forward-only iterator whose objects are MinetraNode instances, in no known
 * order.
 */
public class IteratorNodeSet extends NodeIteratorBase
{

  /**
   * The wrapped iterator.
   */
  private MinetraNodeIteratorIf iterator;

  /**
   * Wraps the iterator; the result is not cacheable.
   */
  public IteratorNodeSet(MinetraNodeIteratorIf nodeSetIf) throws XPathException
  {
    this.iterator = nodeSetIf;
    // The wrapped iterator is forward-only, so its nodes cannot be replayed from a cache.
    cacheable = false;
  }

  /**
   * The normal finding of the first node. And it is potentially slow.
   */
  public MinetraNode firstNode() throws XPathException
  {
    MinetraNode oldNode = null;
    MinetraNode currentNode = null;
    while (iterator.hasNext())
    {
      currentNode = (MinetraNode)iterator.next();
      if (DocumentOrderComparator.documentOrder(currentNode, oldNode) == -1)
      {
        oldNode = currentNode;
      }
    }
    return oldNode;
  }

  public MinetraNode firstMatch() throws XPathException
  {
    // firstMatch does not rewind. It only resets count and returns the next unread node of the
    // iterator.
    count = 0;
    return nextNode();
  }

  /**
   * Returns the next node of the iterator, or null when it is exhausted. No sorting is done.
   */
  public MinetraNode nextNode() throws XPathException
  {
    if (iterator.hasNext())
    {
      currentNode = (MinetraNode)iterator.next();
      // count is the number of nodes returned since the last firstMatch.
      count++;
      return currentNode;
    }
    else
    {
      return null;
    }
  }

  /**
   * The size of the iterator.
   */
  public int lastPosition() throws XPathException
  {
    return iterator.size();
  }

  /**
   * Returns a new node set over the same iterator.
   */
  public NodeIteratorBase cloneIterator() throws XPathException
  {
    return new IteratorNodeSet(iterator);
  }

}
