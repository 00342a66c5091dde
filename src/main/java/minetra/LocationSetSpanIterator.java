package minetra;

import org.w3c.dom.Node;

/**
 * XPointer range-inside(): for each location of the argument, the range that covers its inside. A
 * range stays itself and a point gives the collapsed range at the point. An element or document
 * gives the range from before its first child to after its last, and any other node the range
 * over its characters.
 */
public class LocationSetSpanIterator extends NodeIteratorBase {

  private NodeQueryBase expression;
  private transient XPathQuery owner;

  private transient NodeIteratorBase locationSet;

  public LocationSetSpanIterator(final NodeQueryBase expr, final XPathQuery owner) throws XPathException {
    cacheable=false;
    expression=expr;
    this.owner=owner;
  }

  /**
   * The range that comes first in document order; null when the argument gives nothing.
   */
  public MinetraNode firstNode() throws XPathException {
    expression.setContext(xpathContext,contextNode,position,nodeSet,rootNode);
    NodeIteratorBase locations=expression.evaluate().toSequence();
    locations.reset(xpathContext,contextNode,position,nodeSet,rootNode);
    Range first=null;
    for(MinetraNode location=locations.firstMatch(); location!=null; location=locations.nextNode()){
      Range range=insideOf(location);
      if(DocumentOrderComparator.documentOrder(range,first)==-1){
        first=range;
      }
    }
    return first;
  }

  public MinetraNode firstMatch() throws XPathException {
    count=0;
    expression.setContext(xpathContext,contextNode,position,nodeSet,rootNode);
    locationSet=expression.evaluate().toSequence();
    locationSet.reset(xpathContext,contextNode,position,nodeSet,rootNode);
    return next(locationSet.firstMatch());
  }

  public MinetraNode nextNode() throws XPathException {
    return next(locationSet.nextNode());
  }

  private MinetraNode next(MinetraNode location) throws XPathException {
    if(location==null){
      currentNode=null;
      return null;
    }
    currentNode=insideOf(location);
    count++;
    return currentNode;
  }

  public int lastPosition() throws XPathException {
    if(cachedIndex!=-1){
      return cachedIndex;
    }
    LocationSetSpanIterator copy=(LocationSetSpanIterator) cloneIterator();
    copy.reset(xpathContext,contextNode,position,nodeSet,rootNode);
    NodeSet ordered=new NodeSet(copy,owner);
    ordered.reset(xpathContext,contextNode,position,nodeSet,rootNode);
    cachedIndex=ordered.lastPosition();
    return cachedIndex;
  }

  public NodeIteratorBase cloneIterator() throws XPathException {
    return new LocationSetSpanIterator(expression, owner);
  }

  public static Range insideOf(MinetraNode location) throws XPathException {
    switch(location.getNodeType()){
      case 302:
        return (Range) location;
      case 301:
        return new Range((ContainerPoint) location,(ContainerPoint) location);
      case Node.ELEMENT_NODE:
      case Node.DOCUMENT_NODE: {
        DomNode node=(DomNode) location;
        return new Range(new ContainerPoint(node,0),new ContainerPoint(node,node.getChildCount()));
      }
      default: {
        DomNode node=(DomNode) location;
        String value=node.getStringValue();
        return new Range(new ContainerPoint(node,0),new ContainerPoint(node,value==null ? 0 : value.length()));
      }
    }
  }
}
