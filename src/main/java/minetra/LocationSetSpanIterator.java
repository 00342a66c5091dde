package minetra;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * XPointer range-inside(): for each location of the argument, the range that covers its inside. A
 * range stays itself and a point gives the collapsed range at the point. An element or document
 * gives the range from before its first child to after its last, and any other node the range
 * over its characters. Subclasses give other ranges for the same locations (evaluateRanges).
 */
public class LocationSetSpanIterator extends NodeIteratorBase {

  protected NodeQueryBase expression;
  protected transient XPathQuery owner;

  /** The ranges of the current evaluation, built in firstMatch. */
  private transient ArrayList<Range> ranges;

  public LocationSetSpanIterator(final NodeQueryBase expr, final XPathQuery owner) throws XPathException {
    cacheable=false;
    expression=expr;
    this.owner=owner;
  }

  /**
   * The range that comes first in document order; null when the argument gives nothing.
   */
  public MinetraNode firstNode() throws XPathException {
    Range first=null;
    for(Range range : evaluateRanges()){
      if(DocumentOrderComparator.documentOrder(range,first)==-1){
        first=range;
      }
    }
    return first;
  }

  public MinetraNode firstMatch() throws XPathException {
    count=0;
    ranges=evaluateRanges();
    return nextNode();
  }

  public MinetraNode nextNode() throws XPathException {
    if(ranges==null || count>=ranges.size()){
      currentNode=null;
      return null;
    }
    currentNode=ranges.get(count++);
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

  protected XPathObject argument(NodeQueryBase argument) throws XPathException {
    argument.setContext(xpathContext,contextNode,position,nodeSet,rootNode);
    return argument.evaluate();
  }

  /** The location set of the argument, ready to iterate. */
  protected NodeIteratorBase locations() throws XPathException {
    NodeIteratorBase locationSet=argument(expression).toSequence();
    locationSet.reset(xpathContext,contextNode,position,nodeSet,rootNode);
    return locationSet;
  }

  /** The ranges this iterator gives, for the current context. */
  protected ArrayList<Range> evaluateRanges() throws XPathException {
    ArrayList<Range> result=new ArrayList<Range>();
    NodeIteratorBase locationSet=locations();
    for(MinetraNode location=locationSet.firstMatch(); location!=null; location=locationSet.nextNode()){
      result.add(insideOf(location));
    }
    return result;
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
