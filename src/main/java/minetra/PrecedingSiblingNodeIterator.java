package minetra;

/**
 * preceding-sibling::node(): the siblings before the context node, in document order. As on
 * every reverse axis, count is the position counted from the context node: the first node
 * returned carries lastPosition() and each nextNode lowers it by one. Attributes, namespace
 * nodes, points, ranges and rootNode have none.
 */
public class PrecedingSiblingNodeIterator extends NodeIteratorBase {

    public PrecedingSiblingNodeIterator() throws XPathException {
    }

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException {
        count = 0;
        currentNode = null;
        if (!hasSiblings())
            return currentNode;
        currentNode = (MinetraNode) contextNode.getParentWithin(rootNode).getFirstChild();
        if (contextNode.equals(currentNode)) {
            currentNode = null;
            return currentNode;
        }
        count = lastPosition();
        return currentNode;
    }

    public MinetraNode nextNode() throws XPathException {
        currentNode = (MinetraNode) currentNode.getNextSibling();
        if (contextNode.equals(currentNode)) {
            currentNode = null;
        } else {
            count--;
        }
        return currentNode;
    }

    public int lastPosition() throws XPathException {
        if (cachedIndex != -1)
            return cachedIndex;
        cachedIndex = 0;
        if (!hasSiblings())
            return cachedIndex;
        for (MinetraNode cNode = (MinetraNode) contextNode.getPreviousSibling(); cNode != null;
                cNode = (MinetraNode) cNode.getPreviousSibling())
            cachedIndex++;
        return cachedIndex;
    }

    private boolean hasSiblings() {
        short type = contextNode.getNodeType();
        return type != 2 && type != 202 && type != 301 && type != 302 && !contextNode.equals(rootNode);
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        return new PrecedingSiblingNodeIterator();
    }
}
