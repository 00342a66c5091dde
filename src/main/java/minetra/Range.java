/*
 * Represents a span between two container points of one document and converts it to text and back
 * to points. The constructor checks that both points share a document, are in order, and can bound
 * a range. getXPathStringValue concatenates text node data from start to end in document order,
 * and pointAfter and pointAtOrAfter map a character offset in that text back to a point by walking
 * the same nodes. As a node, it reports type 302 and returns null or false from most tree
 * navigation.
 */
package minetra;

import com.minetra.dom.interfaces.MinetraPointIf;
import com.minetra.dom.interfaces.MinetraRangeIf;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Range implements MinetraNode, MinetraRangeIf


{
    private ContainerPoint start, end;

    public Range( ContainerPoint s, ContainerPoint e )
		throws XPathException
    {

	start = s;
	end = e;
	
	MinetraDocument doc1 = s.getNodeRef().getDocumentFallback();
	MinetraDocument doc2 = e.getNodeRef().getDocumentFallback();
	// Null-aware comparison: two null documents count as the same document.
	if (doc1==null ? doc2!=null : !doc1.equals(doc2)) {
	    throw new XPathException(21,"INVALID RANGE: STARTPOINT AND ENDPOINT IN DIFFERENT DOCUMENTS");
	}
	// A comparePoints result of 1 rejects the pair; any other result is accepted, including equal
	// points, which give an empty range.
	if (DocumentOrderComparator.comparePoints(s, e) == 1) {
	    throw new XPathException(21,"INVALID RANGE: STARTPOINT BEFORE ENDPOINT");
	}
	short startPointType = s.getNodeRef().getNodeType();
	// A start container other than an element, text or document node is allowed only when both
	// points sit in that same node.
	if ( !(startPointType == DomNode.ELEMENT_NODE ||
	       startPointType == DomNode.TEXT_NODE ||
	       startPointType == DomNode.DOCUMENT_NODE) &&
	     (! s.getNodeRef().equals(e.getNodeRef())) ) {
	    throw new XPathException(21,"INVALID RANGE: STARTPOINT AND ENDPOINT CANNOT FORM RANGE");
	}
    }

    public ContainerPoint getPosition() {
	return start;
    }

    public ContainerPoint endPoint() {
	return end;
    }

    public String getXPathStringValue() throws XPathException
    {
	ContainerPoint startPoint=getPosition();
	ContainerPoint endPoint=endPoint();

	if (startPoint.getNodeRef().equals(endPoint.getNodeRef()) && startPoint.getIndex()==endPoint.getIndex()) 
	    return "";
	// Both points on one node with kind 0: the text is the substring of that node's string value
	// between the two indexes.
	if (startPoint.getNodeRef().equals(endPoint.getNodeRef()) && startPoint.getKind()==0) {
	    String str= startPoint.getNodeRef().getXPathStringValue();
	    if (str!=null)
		return str.substring(startPoint.getIndex(), endPoint.getIndex());
	    else
		return "";
	}

	String stringValue = "";
	DomNode next = null;
	DomNode last = null;

	DomNode startContainerNode = startPoint.getNodeRef();
	DomNode endContainerNode = endPoint.getNodeRef();
	Node root;
	// The walk is bounded by the document node, or by the start node when it is itself the
	// document.
	if (startContainerNode.getNodeType()==DomNode.DOCUMENT_NODE)
	    root=startContainerNode;
	else
	    root=startContainerNode.getDocumentOrNull();

	// Initialize pointer
	if (startContainerNode.getNodeType()==DomNode.TEXT_NODE) {
	    // From a text container only the data after the start index counts; from other containers
	    // the walk begins at the start point's nextPoint.
	    stringValue += ((TextNode) startContainerNode).getData().substring(startPoint.getIndex());
	    next = startContainerNode.getNextNodeWithin(root);
	} else {
	    next = startPoint.nextPoint();
	}

	// Initialize last pointer
	if (endContainerNode.getNodeType()==DomNode.TEXT_NODE)
	    last = endContainerNode;
	else 
	    last   = endPoint.nextPoint();

	// The loop stops before last, which is the end text node (its leading part is added below) or
	// else the end point's nextPoint. Example: start in "hello" at 2 and end in "world" at 3 with
	// nothing between gives "llo" plus "wor", which is "llowor".
	while (next!=null && ! next.equals(last)) {
	    if (next.getNodeType()==DomNode.TEXT_NODE) 
		stringValue += ((TextNode) next).getData();
	    
	    next   = next.getNextNodeWithin(root);	
	}
	
	// see if we're still at the end containernode
	if (endContainerNode.getNodeType() == DomNode.TEXT_NODE) {
	    stringValue += ((TextNode) endContainerNode).getData().substring(0,endPoint.getIndex());
	}

	return stringValue;
    }


    /**
     * Returns the point for a zero-based offset into the range text; a collapsed range takes the
     * offset unchecked. The comparison is strict, so an offset on a boundary lands at index 0 of
     * the later node. With "hello" from index 2 followed by "world", offset 3 becomes 5, which is
     * not below 5, so it yields (world, 0).
     */
    public ContainerPoint pointAfter(int stringPos) 
	throws XPathException
    {
	ContainerPoint startPoint=getPosition();
	ContainerPoint endPoint=endPoint();

	if (startPoint.getNodeRef().equals(endPoint.getNodeRef()) && startPoint.getIndex()==endPoint.getIndex()) {
	    return new ContainerPoint(startPoint.getNodeRef(), stringPos);
	}
	if (startPoint.getNodeRef().equals(endPoint.getNodeRef()) && startPoint.getKind()==0) {
	    if (stringPos>getXPathStringValue().length())
		throw new XPathException(23,"FOURTH ARGUMENT TO STRINGRANGE EXTENDS TO BEYOND STRINGVALUE OF ARGUMENT");

	    return new ContainerPoint(startPoint.getNodeRef(), stringPos+startPoint.getIndex());
	}

	String stringValue = "";
	DomNode next = null;
	DomNode last = null;

	DomNode startContainerNode = startPoint.getNodeRef();
	DomNode endContainerNode = endPoint.getNodeRef();
	Node root;
	if (startContainerNode.getNodeType()==DomNode.DOCUMENT_NODE)
	    root=startContainerNode;
	else
	    root=startContainerNode.getDocumentOrNull();

	// Initialize pointer
	if (startContainerNode.getNodeType()==DomNode.TEXT_NODE) {
	    // The start node's whole data is accumulated, so the offset is shifted by the start index
	    // to count from that node's first character.
	    stringPos+=startPoint.getIndex();
	    int stringValueLength = stringValue.length();
	    stringValue += ((TextNode) startContainerNode).getData();
	    if (stringPos < stringValue.length()) {
		return new ContainerPoint(startContainerNode, stringPos - stringValueLength);
	    }
	    next = startContainerNode.getNextNodeWithin(root);
	} else {
	    next = startPoint.nextPoint();
	}
	
	// Initialize last pointer
	if (endContainerNode.getNodeType()==DomNode.TEXT_NODE)
	    last = endContainerNode;
	else 
	    last   = endPoint.nextPoint();
	
	while (next!=null && ! next.equals(last)) {
	    if (next.getNodeType()==DomNode.TEXT_NODE) {
		int stringValueLength = stringValue.length();
		stringValue += ((TextNode) next).getData();
		if (stringPos < stringValue.length()) {
		    return new ContainerPoint(next, stringPos - stringValueLength);
		}
	    }
	    next   = next.getNextNodeWithin(root);	
	}
	
	// see if we're still at the end containernode
	if (endContainerNode.getNodeType() == DomNode.TEXT_NODE) {
	    // Only the end node's data up to the end index belongs to the range.
	    int stringValueLength = stringValue.length();
	    stringValue += ((TextNode) endContainerNode).getData().substring(0,endPoint.getIndex());
	    if (stringPos < stringValue.length()) {
		return new ContainerPoint(endContainerNode, stringPos - stringValueLength);
	    }
	}
	
	// Reached when the offset is at or past the end of the range text.
	throw new XPathException(23,"FOURTH ARGUMENT TO STRINGRANGE EXTENDS TO BEYOND STRINGVALUE OF ARGUMENT");
    }



    /**
     * Same walk as pointAfter but with <=, so a boundary offset stays at the end of the earlier
     * node: offset 3 in the pointAfter example yields (hello, 5). An offset equal to the full text
     * length is also accepted.
     */
    public ContainerPoint pointAtOrAfter(int stringPos) 
	throws XPathException
    {
	ContainerPoint startPoint=getPosition();
	ContainerPoint endPoint=endPoint();

	if (startPoint.getNodeRef().equals(endPoint.getNodeRef()) && startPoint.getIndex()==endPoint.getIndex()) {
	    return new ContainerPoint(startPoint.getNodeRef(), stringPos);
	}
	if (startPoint.getNodeRef().equals(endPoint.getNodeRef()) && startPoint.getKind()==0) {
	    if (stringPos>getXPathStringValue().length())
		throw new XPathException(23,"FOURTH ARGUMENT TO STRINGRANGE EXTENDS TO BEYOND STRINGVALUE OF ARGUMENT");

	    return new ContainerPoint(startPoint.getNodeRef(), stringPos+startPoint.getIndex());
	}

	String stringValue = "";
	DomNode next = null;
	DomNode last = null;

	DomNode startContainerNode = startPoint.getNodeRef();
	DomNode endContainerNode = endPoint.getNodeRef();
	Node root;
	if (startContainerNode.getNodeType()==DomNode.DOCUMENT_NODE)
	    root=startContainerNode;
	else
	    root=startContainerNode.getDocumentOrNull();

	// Initialize pointer
	if (startContainerNode.getNodeType()==DomNode.TEXT_NODE) {
	    stringPos+=startPoint.getIndex();
	    int stringValueLength = stringValue.length();
	    stringValue += ((TextNode) startContainerNode).getData();
	    if (stringPos <= stringValue.length()) {
		return new ContainerPoint(startContainerNode, stringPos - stringValueLength);
	    }
	    next = startContainerNode.getNextNodeWithin(root);
	} else {
	    next = startPoint.nextPoint();
	}
	
	// Initialize last pointer
	if (endContainerNode.getNodeType()==DomNode.TEXT_NODE)
	    last = endContainerNode;
	else 
	    last   = endPoint.nextPoint();
	
	while (next!=null && ! next.equals(last)) {
	    if (next.getNodeType()==DomNode.TEXT_NODE) {
		int stringValueLength = stringValue.length();
		stringValue += ((TextNode) next).getData();
		if (stringPos <= stringValue.length()) {
		    return new ContainerPoint(next, stringPos - stringValueLength);
		}
	    }
	    next   = next.getNextNodeWithin(root);	
	}
	
	// see if we're still at the end containernode
	if (endContainerNode.getNodeType() == DomNode.TEXT_NODE) {
	    int stringValueLength = stringValue.length();
	    stringValue += ((TextNode) endContainerNode).getData().substring(0,endPoint.getIndex());
	    if (stringPos <= stringValue.length()) {
		return new ContainerPoint(endContainerNode, stringPos - stringValueLength);
	    }
	}
	
	throw new XPathException(23,"FOURTH ARGUMENT TO STRINGRANGE EXTENDS TO BEYOND STRINGVALUE OF ARGUMENT");
    }




    // node methods


    public DomNode getNodeRef() {
	// A range has no single container node; MatchingNodeIterator reaches its node through
	// getPosition instead.
	return null; }

    public short getNodeType() {
	return 302; }

    public Node getParentNode() {
	return null; }

    public boolean hasChildNodes() {
	return false; }

    public Node getFirstChild() { 
	return null; }

    public Node getPreviousSibling() {
	return null; }

    public Node getNextSibling() {
	return null; }

    public NamedNodeMap getAttributes() {
	return null; }

    public Document getOwnerDocument() {
	return null; }

    public String getLocalName() {
	return null; }

    public String getNamespaceURI() {
	return null; }

    public String getXPathName() {
	return null; }

    //--------------------------------------------------
    // MinetraNode Methods

    // unimplemented for range
    public Element getNextSameNameSibling() {
	return null; }

    public Node getFirstChildElementNamed(int postfixCode, int namespaceURICode) {
	return null; }

    public DomNode getRecord() {
	return null; }

    /**
     * Callers that ask a node for its range get this object back.
     */
    public Range getNodeRange() throws XPathException {
	return this; }

    /**
     * Equal when both endpoints are equal as ContainerPoints.
     */
    public boolean equals(Object o) {
	if (o==null)
	    return false;
	if (o==this)
	    return true;
	if (o instanceof Range) {
	    Range oRange = (Range) o;
	    ContainerPoint oStartPoint = oRange.getPosition();
	    ContainerPoint oEndPoint   = oRange.endPoint();
	    if (getPosition().equals(oStartPoint) && endPoint().equals(oEndPoint))
		return true;
	}
	return false; 
    }

    /**
     * Uses only the two container nodes and not the indexes, so ranges that differ only in offsets
     * share a hash.
     */
    public int hashCode() {
	return 31 * getPosition().getNodeRef().hashCode() + endPoint().getNodeRef().hashCode(); }

    public MinetraNode getNavigationParent() {
	return null; }

    public MinetraNode getParentWithin(MinetraNode absoluteRoot) { 
	return null; }

    public short getLocationType() {
	return getNodeType(); }

    public String getStringValue() {
	return getXPathStringValue(); }

    public MinetraPointIf getStartPoint() {
	return getPosition(); }

    public MinetraPointIf getEndPoint() {
	return endPoint(); }

    public NameTable getNameBase() {
	return null; }

}
