/*
 * Produces a single range location. It evaluates the source expression in the current context and
 * demands exactly one resulting location. The range spans from the start point of the context node
 * to the end point of that location. firstMatch builds and returns the range, and nextNode ends
 * the sequence at once. lastPosition repeats the same evaluation and check and caches a count of
 * 1. startPointOf and endPointOf map each kind of location to a container point.
 */
package minetra;

import org.w3c.dom.Node;

/**
 * Range-to location: builds a range from the start of the context location
 * to the end of the single location given by the argument.
 */

public class RangeToLocation extends NodeIteratorBase {
    private NodeQueryBase source;

    public RangeToLocation(NodeQueryBase source) throws XPathException {
         this.cacheable = true;
         this.source = source;
    }
    
    @Override
      public MinetraNode firstNode() throws XPathException {
    	return firstMatch();
    }
    
    @Override
    public MinetraNode firstMatch() throws XPathException {
        // Resetting count lets a repeated call restart numbering; it becomes 1 once the range is
        // built.
        count = 0;
        // argument must be singleton
        source.setContext(xpathContext, contextNode, position, nodeSet, rootNode);
        XPathObject result = source.evaluate();

        NodeIteratorBase locationSet = result.toSequence();

        // The sequence is reset to the same context so that its lastPosition counts the source
        // result from the start.
        locationSet.reset(xpathContext, contextNode, position, nodeSet, rootNode);

        // A count other than one, including zero, raises error 18 before any range is built.
        if (locationSet.lastPosition() != 1) {
           throw new XPathException(18,
              "ARGUMENT TO RANGE-TO MUST BE LOCATION SET WITH ONLY ONE ELEMENT");
        }

        MinetraNode endNode = locationSet.firstMatch();
        ContainerPoint startPoint = startPointOf(contextNode);
        ContainerPoint endPoint = endPointOf(endNode);
        currentNode = new Range(startPoint, endPoint);
        count++;
        
        return currentNode;
       }

    @Override
	public MinetraNode nextNode()
            throws XPathException {
      // The range from firstMatch is the only item, so iteration stops here.
      currentNode = null;
      return currentNode;
    }

    @Override
    public int lastPosition()
            throws XPathException {
        // A value of -1 means not yet computed. After one successful call it holds 1, and later
        // calls skip re-evaluating the source.
        if (cachedIndex != -1) {
            return cachedIndex;
        }

        // argument must be singleton
        source.setContext(xpathContext, contextNode, position, nodeSet, rootNode);
        XPathObject result = source.evaluate();

        NodeIteratorBase locationSet = result.toSequence();

        locationSet.reset(xpathContext, contextNode, position, nodeSet, rootNode);

        if (locationSet.lastPosition() != 1) {
           throw new XPathException(18,
              "ARGUMENT TO RANGE-TO MUST BE LOCATION SET WITH ONLY ONE ELEMENT");
        }

        MinetraNode endNode = locationSet.firstMatch();
        ContainerPoint startPoint = startPointOf(contextNode);
        ContainerPoint endPoint = endPointOf(endNode);
        Range range = new Range(startPoint, endPoint);
        cachedIndex = 1;

        
        return cachedIndex;
       }


    public NodeIteratorBase cloneIterator() throws XPathException {
        return new RangeToLocation(source);
    }

    
	private ContainerPoint startPointOf(MinetraNode location) throws XPathException {
        // Attributes and type 202 locations raise error 19. A point is its own start, and a range
        // gives its start position. Any other node starts at offset 0 within itself.
        switch (location.getNodeType()) {
            case Node.ATTRIBUTE_NODE:
            case 202:
                throw new XPathException(19,
                    "START POINT OF WRONG LOCATION TYPE REQUESTED");

            case 301:
                return (ContainerPoint)location;

            case 302:
                return ((Range)location).getPosition();

            default:
                return new ContainerPoint((DomNode)location, 0);
        }
    }

	private ContainerPoint endPointOf(MinetraNode location) throws XPathException {
        switch (location.getNodeType()) {
            case Node.ELEMENT_NODE:
            case Node.DOCUMENT_NODE:
                // An element or document ends after its last child, so the offset is the child
                // count; an element with three children gives offset 3.
                int numberOfChildren=0;
	            for (Node child = location.getFirstChild(); child != null; child = child.getNextSibling()) {
	            	numberOfChildren++;
	            }
                return new ContainerPoint((DomNode)location, numberOfChildren);

            case Node.ATTRIBUTE_NODE:
            case 202:
                throw new XPathException(19,
                    "START POINT OF WRONG LOCATION TYPE REQUESTED");

            // A point is its own end, and a range gives its end point.
            case 301:
                return (ContainerPoint)location;

            case 302:
                return ((Range)location).endPoint();

            default:
                // the end point lies after the string value of the node
            	String stringValue = location.getXPathStringValue();
            	// A null string value gives offset 0; otherwise text "hello" gives offset 5.
            	if(stringValue!=null)
                    return new ContainerPoint((DomNode)location, stringValue.length());
            	else
            		return new ContainerPoint((DomNode)location, 0);
        }
    }


 
 
}
