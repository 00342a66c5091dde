package minetra;

import java.util.ArrayList;

/**
 * XPointer string-range(location-set, string, index?, length?): for each location, each
 * non-overlapping match of the string in the location's string value gives a range. The range
 * starts index characters into the match (1 is the first character, the default) and covers
 * length characters (by default up to the end of the match). The empty string matches before each
 * character and after the last. Range.pointAfter and pointAtOrAfter turn the positions into points
 * in the text of the range inside the location (a comment or processing instruction gives its own
 * characters); a position beyond it fails with code 23.
 */
public class SubstringRangeIterator extends LocationSetSpanIterator {

  private NodeQueryBase searched;
  private NodeQueryBase index;
  private NodeQueryBase length;

  public SubstringRangeIterator(NodeQueryBase locations, NodeQueryBase searched, NodeQueryBase index,
                                NodeQueryBase length, XPathQuery owner) throws XPathException {
    super(locations,owner);
    this.searched=searched;
    this.index=index;
    this.length=length;
  }

  public NodeIteratorBase cloneIterator() throws XPathException {
    return new SubstringRangeIterator(expression,searched,index,length,owner);
  }

  protected ArrayList<Range> evaluateRanges() throws XPathException {
    String string=argument(searched).toStringValue();
    int offset=index==null ? 1 : (int) Math.round(argument(index).toNumber());
    int fixedLength=length==null ? -1 : (int) Math.round(argument(length).toNumber());

    ArrayList<Range> result=new ArrayList<Range>();
    NodeIteratorBase locationSet=locations();
    for(MinetraNode location=locationSet.firstMatch(); location!=null; location=locationSet.nextNode()){
      Range covered=insideOf(location);
      String value=covered.getXPathStringValue();
      int from=0;
      while(from<=value.length()){
        int match=value.indexOf(string,from);
        if(match==-1){
          break;
        }
        int start=match+offset-1;
        int end=fixedLength==-1 ? match+string.length() : start+fixedLength;
        // A start at the very end (an empty match after the last character) is the end point
        // there; elsewhere a start on a boundary moves into the next text node. An empty range
        // is collapsed at its start.
        ContainerPoint startPoint=start<value.length() ? covered.pointAfter(start) : covered.pointAtOrAfter(start);
        result.add(new Range(startPoint,end==start ? startPoint : covered.pointAtOrAfter(end)));
        from=string.length()==0 ? match+1 : match+string.length();
      }
    }
    return result;
  }
}
