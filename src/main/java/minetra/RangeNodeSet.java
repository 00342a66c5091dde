/*
 * Evaluates a wrapped expression in the current context and yields the node range of each
 * resulting location, skipping locations whose range is null. firstMatch evaluates the expression
 * again and stores the sequence in locationSet, which nextNode then advances, so firstMatch must
 * be called before nextNode. Each range returned increments count.
 */
package minetra;

public class RangeNodeSet extends NodeIteratorBase{

  private NodeQueryBase expression;
  private transient XPathQuery owner;

  // Transient members used during iteration
  private transient MinetraNode location;
  private transient NodeIteratorBase locationSet;

  public RangeNodeSet(final NodeQueryBase expr, final XPathQuery owner) throws XPathException {
    cacheable=false;
    expression=expr;
    this.owner=owner;
  }

  /**
   * Uses local variables that shadow the fields, so iteration state is left untouched. It keeps
   * any range for which documentOrder(range, oldRange) is -1 and returns null when there are no
   * locations.
   */
  public MinetraNode firstNode() throws XPathException {
    expression.setContext(xpathContext,contextNode,position,nodeSet,rootNode);

    XPathObject result=expression.evaluate();
    NodeIteratorBase locationSet=result.toSequence();
    locationSet.reset(xpathContext,contextNode,position,nodeSet,rootNode);
    MinetraNode location=locationSet.firstMatch();
    Range oldRange=null;
    for(;location!=null; location=locationSet.nextNode()){
      Range range=location.getNodeRange();
      if(DocumentOrderComparator.documentOrder(range,oldRange)==-1){
        oldRange=range;
      }
    }
    return oldRange;
  }

  public MinetraNode firstMatch() throws XPathException {
    count=0;
    expression.setContext(xpathContext,contextNode,position,nodeSet,rootNode);
    XPathObject result=expression.evaluate();
    locationSet=result.toSequence();
    locationSet.reset(xpathContext,contextNode,position,nodeSet,rootNode);
    location=locationSet.firstMatch();
    while(location!=null){
      currentNode=location.getNodeRange();
      if(currentNode!=null){
        count++;
        return currentNode;
      }else{
        location=locationSet.nextNode();
      }
    }
    currentNode=null;
    return null;
  }

  public MinetraNode nextNode() throws XPathException {
    location=locationSet.nextNode();
    while(location!=null){
      currentNode=location.getNodeRange();
      if(currentNode!=null){
        count++;
        return currentNode;
      }else{
        location=locationSet.nextNode();
      }
    }
    currentNode=null;
    return null;
  }

  /**
   * A cachedIndex of -1 means no count has been computed yet.
   */
  public int lastPosition() throws XPathException{
    if(cachedIndex!=-1){
      return cachedIndex;
    }
    // The count comes from a fresh clone passed through NodeSet, so it counts
    // distinct ranges and does not move this iterator.
    RangeNodeSet copy = (RangeNodeSet) cloneIterator();
    copy.reset(xpathContext,contextNode,position,nodeSet,rootNode);
    final NodeSet orderedUniqueNodeSet = new NodeSet(copy,owner);
    orderedUniqueNodeSet.reset(xpathContext,contextNode,position,nodeSet,rootNode);
    cachedIndex = orderedUniqueNodeSet.lastPosition();
    return cachedIndex;

  }

  /**
   * Copies only the expression and owner, so the copy must be reset with a context before use.
   */
  public NodeIteratorBase cloneIterator() throws XPathException {
    return new RangeNodeSet(expression, owner);
  }
}
