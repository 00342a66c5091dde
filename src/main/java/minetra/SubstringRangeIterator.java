package minetra;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * XPointer string-range(location-set, string, index?, length?): for each location, each
 * non-overlapping match of the string in the location's string value gives a range. The range
 * starts index characters into the match (1 is the first character, the default) and covers
 * length characters (by default up to the end of the match). The empty string matches before each
 * character and after the last. Positions are points in the text nodes that hold the characters;
 * a position outside the location's string value fails with code 22.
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
      TextMap text=new TextMap(location);
      String value=text.value.toString();
      int from=0;
      while(from<=value.length()){
        int match=value.indexOf(string,from);
        if(match==-1){
          break;
        }
        int start=match+offset-1;
        int end=fixedLength==-1 ? match+string.length() : start+fixedLength;
        result.add(new Range(text.pointAt(start,true),text.pointAt(end,false)));
        from=string.length()==0 ? match+1 : match+string.length();
      }
    }
    return result;
  }

  /**
   * The string value of a location with, for each character, the container that holds it: the
   * node itself for a node with character data, else the text nodes below it or inside a range.
   */
  private static final class TextMap {

    final StringBuffer value=new StringBuffer();
    final ArrayList<DomNode> containers=new ArrayList<DomNode>();
    /** Where each container's characters start in value. */
    final ArrayList<Integer> starts=new ArrayList<Integer>();
    /** The index in each container of its first character in value. */
    final ArrayList<Integer> firsts=new ArrayList<Integer>();

    TextMap(MinetraNode location) throws XPathException {
      switch(location.getNodeType()){
        case 301:
          add(((ContainerPoint) location).getNodeRef(),"",((ContainerPoint) location).getIndex());
          break;
        case 302:
          addRange((Range) location);
          break;
        case Node.ELEMENT_NODE:
        case Node.DOCUMENT_NODE:
          addTextBelow((DomNode) location,null);
          break;
        default: {
          DomNode node=(DomNode) location;
          String s=node.getStringValue();
          add(node,s==null ? "" : s,0);
        }
      }
    }

    private void add(DomNode container,String chars,int first){
      containers.add(container);
      starts.add(Integer.valueOf(value.length()));
      firsts.add(Integer.valueOf(first));
      value.append(chars);
    }

    private static boolean isText(Node node){
      return node.getNodeType()==Node.TEXT_NODE || node.getNodeType()==Node.CDATA_SECTION_NODE;
    }

    /** The text nodes below root in document order, up to (not including) stop. */
    private void addTextBelow(DomNode root,DomNode stop){
      for(DomNode n=root.getNextNodeWithin(root); n!=null && !n.equals(stop); n=n.getNextNodeWithin(root)){
        if(isText(n)){
          add(n,n.getStringValue(),0);
        }
      }
    }

    private void addRange(Range range) throws XPathException {
      ContainerPoint start=range.getPosition();
      ContainerPoint end=range.endPoint();
      DomNode startNode=start.getNodeRef();
      DomNode endNode=end.getNodeRef();
      if(startNode.equals(endNode) && start.getKind()==0){
        add(startNode,startNode.getStringValue().substring(start.getIndex(),end.getIndex()),start.getIndex());
        return;
      }
      Node root=startNode.getNodeType()==Node.DOCUMENT_NODE ? startNode : startNode.getDocumentOrNull();
      DomNode next;
      if(isText(startNode)){
        add(startNode,startNode.getStringValue().substring(start.getIndex()),start.getIndex());
        next=startNode.getNextNodeWithin(root);
      }else{
        next=start.nextPoint();
      }
      DomNode last=isText(endNode) ? endNode : end.nextPoint();
      for(; next!=null && !next.equals(last); next=next.getNextNodeWithin(root)){
        if(isText(next)){
          add(next,next.getStringValue(),0);
        }
      }
      if(isText(endNode)){
        add(endNode,endNode.getStringValue().substring(0,end.getIndex()),0);
      }
    }

    /**
     * The point before the character at position k of value (after the last one for k at the
     * end). A start point is put at the beginning of the next container when k falls on the
     * boundary of two; an end point stays at the end of the earlier one.
     */
    ContainerPoint pointAt(int k,boolean start) throws XPathException {
      if(k<0 || k>value.length()){
        throw new XPathException(22,"INVALID POINT: STRING-RANGE POSITION OUTSIDE THE LOCATION");
      }
      int found=-1;
      for(int i=0; i<containers.size(); i++){
        int from=starts.get(i).intValue();
        int to=i+1<containers.size() ? starts.get(i+1).intValue() : value.length();
        if(from<=k && k<=to){
          found=i;
          if(!start || k<to){
            break;
          }
        }
      }
      if(found==-1){
        throw new XPathException(22,"INVALID POINT: STRING-RANGE POSITION OUTSIDE THE LOCATION");
      }
      int offset=k-starts.get(found).intValue()+firsts.get(found).intValue();
      return new ContainerPoint(containers.get(found),offset);
    }
  }
}
