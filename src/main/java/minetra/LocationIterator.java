/*
 * Turns the nodes yielded by a source query into end locations. Nodes of type code 1 or 9 become a
 * ContainerPoint after their last child, and codes 3, 7 and 8 a ContainerPoint at the length of
 * their string value. Ranges give their end point, and codes 2 and 202 raise an XPathException.
 * firstMatch evaluates the source against the current context and keeps its iterator in
 * locationIter for nextNode to continue. firstNode instead walks the whole source sequence and
 * returns one location chosen by document order. lastPosition counts through a NodeSet built over
 * a copy of this iterator.
 */
package minetra;

public class LocationIterator extends NodeIteratorBase {

    private NodeQueryBase source;
    transient private XPathQuery owner;
    /**
     * locationIter is set only by firstMatch, so nextNode needs firstMatch to have run first.
     */
    transient private NodeIteratorBase locationIter;

    public LocationIterator(NodeQueryBase query, XPathQuery owner) throws XPathException {
        cacheable = false;
        source = query;
        this.owner = owner;
    }

    public MinetraNode firstNode() throws XPathException
    {
        final MinetraNode location;
        MinetraNode oldLocation;

        // The source gets this iterator's context node, position, node set and root before it is
        // evaluated, so its locations are relative to the same context.
        source.setContext(xpathContext, contextNode, position, nodeSet, rootNode);
        XPathObject result = source.evaluate();
        NodeIteratorBase locationSet = result.toSequence();
        locationSet.reset(xpathContext, contextNode, position, nodeSet, rootNode);
        location = locationSet.firstMatch();
        oldLocation = null;
        // An empty source gives null without mapping anything.
        if (location == null)
            return null;
        else {
            // Each node is mapped as in firstMatch. A mapped location replaces oldLocation only
            // when documentOrder compares it to the current choice as -1; oldLocation starts as
            // null.
            for (MinetraNode location2 = location; location2 != null; location2 = locationSet.nextNode()) {
                switch (location2.getNodeType()) {
                case 1:
                case 9:
                    // The point's offset is the child count, so a node with 3 children gives
                    // offset 3.
                    location2 = new ContainerPoint((DomNode) location2, ((DomNode) location2).getChildCount());
                    break;
                case 2:
                case 202:
                    throw new XPathException(19, "START POINT OF WRONG LOCATION TYPE REQUESTED");
                case 3:
                case 7:
                case 8:
                    // The offset is the string value's length, so text abc gives offset 3.
                    location2 = new ContainerPoint((DomNode) location2, location2.getXPathStringValue().length());
                    break;
                case 302:
                    location2 = ((Range)location2).endPoint();
                    break;
                default:
                    break;
                }
                if(DocumentOrderComparator.documentOrder(location2, oldLocation) == -1)
                	oldLocation = location2;
            }
            return oldLocation;
        }
    }

    public MinetraNode firstMatch() throws XPathException {
        // Resetting count and evaluating the source again makes firstMatch restart iteration from
        // scratch.
        count = 0;
        source.setContext(xpathContext, contextNode, position, nodeSet, rootNode);
        XPathObject result = source.evaluate();
        locationIter = result.toSequence();
        locationIter.reset(xpathContext, contextNode, position, nodeSet, rootNode);
        currentNode = locationIter.firstMatch();

        if (currentNode != null) {
            switch (currentNode.getNodeType()) {
            case 1:
            case 9:
                currentNode = new ContainerPoint((DomNode) currentNode, ((DomNode) currentNode)
                        .getChildCount());
                break;
            case 2:
            case 202:
                throw new XPathException(19, "START POINT OF WRONG LOCATION TYPE REQUESTED");
            case 3:
            case 7:
            case 8:
                currentNode = new ContainerPoint((DomNode) currentNode, currentNode.getXPathStringValue().length());
                break;
            case 302:
                currentNode = ((Range)currentNode).endPoint();
                break;
            default:
                break;
            }
            // count rises only when a location is returned; an empty source leaves it at 0.
            count++;
            return currentNode;
        } else {
            currentNode = null;
            return currentNode;
        }
    }

    public MinetraNode nextNode() throws XPathException {
        // Continues the iterator set by the last firstMatch and applies the same mapping to each
        // node.
        currentNode = locationIter.nextNode();

        if (currentNode != null) {
            switch (currentNode.getNodeType()) {
            case 1:
            case 9:
                currentNode = new ContainerPoint((DomNode) currentNode, ((DomNode) currentNode)
                        .getChildCount());
                break;
            case 2:
            case 202:
                throw new XPathException(19, "START POINT OF WRONG LOCATION TYPE REQUESTED");
            case 3:
            case 7:
            case 8:
                currentNode = new ContainerPoint((DomNode) currentNode, currentNode.getXPathStringValue().length());
                break;
            case 302:
                currentNode = ((Range)currentNode).endPoint();
                break;
            default:
                break;
            }
            count++;
            return currentNode;
        } else {
            currentNode = null;
            return currentNode;
        }
    }

    /**
     * Counts through a NodeSet around a reset copy, so this iterator's position is
     * not moved. The result is cached.
     */
    public int lastPosition() throws XPathException {
        if (cachedIndex != -1){
            return cachedIndex;
        } else {
            // The NodeSet is built with owner, and its lastPosition gives the count. The count is
            // kept in cachedIndex, where -1 means not yet computed.
            LocationIterator mCopy = (LocationIterator) cloneIterator();
            mCopy.reset(xpathContext, contextNode, position, nodeSet, rootNode);
            NodeSet orderedUniqueNodeSet = new NodeSet(mCopy, owner);
            orderedUniqueNodeSet.reset(xpathContext, contextNode, position, nodeSet, rootNode);
            cachedIndex = orderedUniqueNodeSet.lastPosition();
            return cachedIndex;
        }
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        // The clone shares source and owner but carries none of the iteration state.
        return new LocationIterator(source, owner);
    }
}
