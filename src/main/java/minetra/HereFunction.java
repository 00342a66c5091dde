/*
 * Iterates over at most one node, the one that getHereNode of the XPath context returns.
 * firstMatch yields that node and sets count to 1, or to 0 when there is none. nextNode always
 * yields null, and lastPosition gives 1 or 0 without moving the iteration.
 */
package minetra;

/**
 * Yields at most one node: the parent node of the XPath context.
 */
public class HereFunction extends NodeIteratorBase
{

  public HereFunction() throws XPathException
  {
  }

  public MinetraNode firstNode() throws XPathException
  {
    return firstMatch();
  }

  public MinetraNode firstMatch() throws XPathException
  {
    count = 0;
    currentNode = (MinetraNode)xpathContext.getHereNode();
    if (currentNode != null)
    {
      count++;
    }
    return currentNode;
  }

  public MinetraNode nextNode() throws XPathException
  {
    // No second node exists, so the iteration always ends after firstMatch.
    currentNode = null;
    return currentNode;
  }

  public int lastPosition() throws XPathException
  {
    cachedIndex = 0;
    if (xpathContext.getHereNode() != null)
    {
      cachedIndex = 1;
    }
    return cachedIndex;
  }

  public NodeIteratorBase cloneIterator() throws XPathException
  {
    return new HereFunction();
  }

}
