/*
 * Yields the nodes of an inner iterator only when a filter expression is true in the current
 * context, and nothing otherwise. firstNode, firstMatch and lastPosition each evaluate the filter
 * again and store the outcome in hasFilterResult. nextNode reads that flag, so one of those calls
 * must come before it. After each step, count is copied from the inner iterator.
 */
package minetra;

public class ConstantPredicateIterator extends NodeIteratorBase {

  private NodeQueryBase filter;
  private NodeIteratorBase innerIterator;

  private boolean hasFilterResult;
  private boolean positionAsked;

  private transient XPathQuery owner;

  public ConstantPredicateIterator(NodeQueryBase filter, NodeIteratorBase innerIterator, boolean positionAsked, XPathQuery owner)
      throws XPathException {
    this.filter = filter;
    this.owner = owner;
    cacheable = innerIterator.isCacheable();
    this.positionAsked = positionAsked;
    // When positions are needed and the inner iterator is not cacheable, it is wrapped in a
    // NodeSet and this iterator is then treated as cacheable, so firstNode takes the firstMatch
    // path.
    if (positionAsked && !cacheable) {
      this.innerIterator = new NodeSet(innerIterator, owner);
      cacheable = true;
    } else {
      this.innerIterator = innerIterator;
    }
  }

  /**
   * Determine the result of the filter expression This is always a boolean,
   * regardless of the return value of the filter expression itself.
   */
  public MinetraNode firstNode() throws XPathException {
    // Only the cacheable path goes through firstMatch, which also resets count; the other path
    // leaves count as it was.
    if (cacheable) {
      return firstMatch();
    } else {
      MinetraNode oldNode = null;

      filter.setContext(xpathContext, contextNode, position, nodeSet, rootNode);
      XPathObject result = filter.evaluate();

      hasFilterResult = result.toBoolean();
      if (!hasFilterResult) {
        return null;
      }

      // The inner iterator is reset to this iterator's context before its first node is taken.
      innerIterator.reset(xpathContext, contextNode, position, nodeSet, rootNode);
      return innerIterator.firstNode();
    }
  }

  public MinetraNode firstMatch() throws XPathException {
    filter.setContext(xpathContext, contextNode, position, nodeSet, rootNode);
    XPathObject result = filter.evaluate();

    hasFilterResult = result.toBoolean();
    // count is zeroed before the filter is checked, so a false filter reports position 0.
    count = 0;

    if (!hasFilterResult) {
      currentNode = null;
      return currentNode;
    }

    innerIterator.reset(xpathContext, contextNode, position, nodeSet, rootNode);
    currentNode = innerIterator.firstMatch();
    if (currentNode != null) {
      // Positions mirror the inner iterator's count, so they are positions within the inner
      // sequence.
      count = innerIterator.getCount();
    }
    return currentNode;
  }

  public MinetraNode nextNode() throws XPathException {
    // A false flag from the last evaluation ends the sequence without touching the inner iterator.
    if (!hasFilterResult) {
      currentNode = null;
      return null;
    }
    currentNode = innerIterator.nextNode();
    if (currentNode != null) {
      count = innerIterator.getCount();
    }
    return currentNode;
  }

  public int lastPosition() throws XPathException {
    // A cachedIndex of -1 means the length has not been computed yet.
    if (cachedIndex != -1) {
      return cachedIndex;
    }

    filter.setContext(xpathContext, contextNode, position, nodeSet, rootNode);
    XPathObject result = filter.evaluate();

    hasFilterResult = result.toBoolean();
    if (!hasFilterResult) {
      // A false filter makes the sequence empty, so its last position is 0.
      cachedIndex = 0;
    } else {
      // A clone is counted, so that a walk of innerIterator in progress is left unchanged.
      NodeIteratorBase copy = innerIterator.cloneIterator();
      copy.reset(xpathContext, contextNode, position, nodeSet, rootNode);
      cachedIndex = copy.lastPosition();
    }
    return cachedIndex;
  }

  public NodeIteratorBase cloneIterator() throws XPathException {
    return new ConstantPredicateIterator(filter, innerIterator.cloneIterator(), positionAsked, owner);
  }
}
