/*
 * Runs a wrapped location path from the root node every time, at position 1 with a one-node cursor
 * over the root, rather than from the current context node. It keeps its own count of the nodes it
 * has returned and caches the path length in cachedIndex.
 */
package minetra;

public class LocationPathWrapper extends NodeIteratorBase {
    private NodeIteratorBase locationPath;

    public LocationPathWrapper(NodeIteratorBase path) throws XPathException {
        locationPath = path;
	cacheable = path.isCacheable();
    }

    /**
     * Unlike firstMatch, this leaves count and currentNode untouched.
     */
    public MinetraNode firstNode() throws XPathException {
        locationPath.reset(xpathContext, rootNode, 1, new SingleNodeCursor(rootNode), rootNode);
        return locationPath.firstNode();
    }

    public MinetraNode firstMatch() throws XPathException {
        count = 0;
        locationPath.reset(xpathContext, rootNode, 1, new SingleNodeCursor(rootNode), rootNode);
        currentNode = locationPath.firstMatch();
        if (currentNode != null) {
            count++;
        }
        return currentNode;
    }

    public MinetraNode nextNode() throws XPathException {
        currentNode = locationPath.nextNode();
        if (currentNode != null) {
            count++;
        }
        return currentNode;
    }

    public int lastPosition() throws XPathException {
        if (cachedIndex != -1)
            return cachedIndex;
        // Counts on a clone so the live path keeps its place; -1 in cachedIndex means the length
        // has not been computed yet.
        NodeIteratorBase locationPathCopy = locationPath.cloneIterator();
        locationPathCopy.reset(xpathContext, rootNode, 1, new SingleNodeCursor(rootNode), rootNode);
        cachedIndex = locationPathCopy.lastPosition();
        return cachedIndex;
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        return new LocationPathWrapper(locationPath.cloneIterator());
    }
}
