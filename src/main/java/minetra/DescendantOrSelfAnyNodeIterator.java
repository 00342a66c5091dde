package minetra;

/**
 * Iterator that visits the context node and then its descendants
 * in document order.
 */

public class DescendantOrSelfAnyNodeIterator extends NodeIteratorBase {

    /** Default constructor */
    public DescendantOrSelfAnyNodeIterator() throws XPathException {
        super();
    }

    /**
     * Returns the first node test match in the axis.
     *
     * @exception XPathException when the query has states that are not supported
     * @return the first match in the axis
     */

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    /**
     * Returns the first node test match in the axis.
     *
     * @exception XPathException when the query has states that are not supported
     * @return the first match in the axis
     */

    public MinetraNode firstMatch() throws XPathException {
        // position counts the nodes returned so far, and the context node itself is the first one.
        count = 0;
        currentNode = contextNode;
        // A context node of type 301 or 302 yields an empty axis.
        if (currentNode.getNodeType() == 301 || currentNode.getNodeType() == 302)
            currentNode = null;
        else {
            count++;
        }
        return currentNode;
    }

    /**
     * Returns the next match in the axis.
     *
     * @exception XPathException when the query has states that are not supported
     * @return the next match in the axis
     */

    public MinetraNode nextNode() throws XPathException {
        currentNode = advance(currentNode);
        if (currentNode != null) {
            count++;
        }
        return currentNode;
    }

    /**
     * The index of the last node test match in the axis.
     *
     * @exception XPathException when the query has states that are not
     * supported
     * @return the amount of matches in the axis
     */

    public int lastPosition() throws XPathException {
        // A cachedIndex of -1 means not yet computed. The result is cached after one full walk of
        // the subtree.
        if (cachedIndex != -1)
            return cachedIndex;
        cachedIndex = 0;
        MinetraNode cNode = contextNode;
        if (cNode.getNodeType() != 301 && cNode.getNodeType() != 302) {
            while (cNode != null) {
                cachedIndex++;
                cNode = advance(cNode);
            }
        }
        return cachedIndex;
    }

    /**
     * Pre-order step bounded by contextNode: descend to the first child, otherwise take a next
     * sibling, moving on with getParentWithin(rootNode) until contextNode is reached. The siblings
     * of contextNode itself are never visited.
     */
    private MinetraNode advance(MinetraNode aNode) throws XPathException {
        if (aNode.hasChildNodes()) {
            return (MinetraNode) aNode.getFirstChild();
        }
        while (!aNode.equals(contextNode)) {
            if (aNode.getNextSibling() != null) {
                return (MinetraNode) aNode.getNextSibling();
            }
            aNode = aNode.getParentWithin(rootNode);
        }
        return null;
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        // Returns a fresh iterator, and no position, context or cached count is copied.
        return new DescendantOrSelfAnyNodeIterator();
    }

}
