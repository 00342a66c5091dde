package minetra;

import java.util.ArrayList;

/**
 * XPointer string-range(location-set, string, index?, length?): for each location, each
 * non-overlapping match of the string in the location's string value gives a range. The range
 * starts index characters into the match (1 is the first character, the default) and covers
 * length characters (by default up to the end of the match). The empty string matches before each
 * character and after the last. Range.pointAfter and pointAtOrAfter turn the positions into points
 * in the text of the range that covers the location; a position beyond it fails with code 23.
 */
public class SubstringRangeIterator extends NodeIteratorBase {

  private NodeQueryBase locations;
  private NodeQueryBase searched;
  private NodeQueryBase index;
  private NodeQueryBase length;
  private transient XPathQuery owner;

  /** The ranges of the current evaluation, built in firstMatch. */
  private transient ArrayList<Range> ranges;

  public SubstringRangeIterator(NodeQueryBase locations, NodeQueryBase searched, NodeQueryBase index,
                                NodeQueryBase length, XPathQuery owner) throws XPathException {
    cacheable=false;
    this.locations=locations;
    this.searched=searched;
    this.index=index;
    this.length=length;
    this.owner=owner;
  }

  public MinetraNode firstNode() throws XPathException {
    ArrayList<Range> all=evaluateRanges();
    Range first=null;
    for(Range range : all){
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
    SubstringRangeIterator copy=(SubstringRangeIterator) cloneIterator();
    copy.reset(xpathContext,contextNode,position,nodeSet,rootNode);
    NodeSet ordered=new NodeSet(copy,owner);
    ordered.reset(xpathContext,contextNode,position,nodeSet,rootNode);
    cachedIndex=ordered.lastPosition();
    return cachedIndex;
  }

  public NodeIteratorBase cloneIterator() throws XPathException {
    return new SubstringRangeIterator(locations,searched,index,length,owner);
  }

  private XPathValue2 argument(NodeQueryBase argument) throws XPathException {
    argument.setContext(xpathContext,contextNode,position,nodeSet,rootNode);
    return argument.evaluate();
  }

  private ArrayList<Range> evaluateRanges() throws XPathException {
    String string=argument(searched).toStringValue();
    int offset=index==null ? 1 : (int) Math.round(argument(index).toNumber());
    int fixedLength=length==null ? -1 : (int) Math.round(argument(length).toNumber());

    ArrayList<Range> result=new ArrayList<Range>();
    NodeIteratorBase locationSet=argument(locations).toSequence();
    locationSet.reset(xpathContext,contextNode,position,nodeSet,rootNode);
    for(MinetraNode location=locationSet.firstMatch(); location!=null; location=locationSet.nextNode()){
      Range covered=location.getNodeRange();
      String value=covered.getNamespaceUriValue();
      int from=0;
      while(from<=value.length()){
        int match=value.indexOf(string,from);
        if(match==-1){
          break;
        }
        int start=match+offset-1;
        int end=fixedLength==-1 ? match+string.length() : start+fixedLength;
        // A start at the very end (an empty match after the last character) is the end point
        // there; elsewhere a start on a boundary moves into the next text node.
        ContainerPoint startPoint=start<value.length() ? covered.pointAfter(start) : covered.pointAtOrAfter(start);
        result.add(new Range(startPoint,covered.pointAtOrAfter(end)));
        from=string.length()==0 ? match+1 : match+string.length();
      }
    }
    return result;
  }
}
