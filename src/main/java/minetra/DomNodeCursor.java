package minetra;

public class DomNodeCursor extends NodeIteratorBase {
    public DomNodeCursor() throws XPathException {
    }

    /** check if there is at least one item matching the pattern,
     *  return first or null
     */
    public MinetraNode firstNode() throws XPathException {
        return(firstMatch());
    }

    /**
     * Restarts from contextNode and resets count. contextNode itself is never returned, only nodes
     * after it.
     */
    public MinetraNode firstMatch() throws XPathException {
        //initialise iterator
        count = 0;
        currentNode=nextNodeAfter(contextNode);
        if (currentNode != null)
            count++;
        return(currentNode);
    }

    // return next node or null if no more
    public MinetraNode nextNode() throws XPathException {
        // Advances from the last returned node, so firstMatch must be called first.
        currentNode = nextNodeAfter(currentNode);
        if (currentNode!=null)
            count++;
        return(currentNode);
    }

    // get last position
    public int lastPosition() throws XPathException {
        //if the last position was computed before, return the stored count
        if (cachedIndex != -1) {
            return(cachedIndex);
        }
        cachedIndex = 0;
        MinetraNode cNode=nextNodeAfter(contextNode);
        while (cNode!=null) {
            cachedIndex++;
            cNode=nextNodeAfter(cNode);
        }
        return(cachedIndex);
    }

    /**
     * Returns the first child when there is one; otherwise a following node. Reaching contextNode
     * again ends the walk with null.
     */
    private MinetraNode nextNodeAfter(MinetraNode aNode) throws XPathException {
        if (aNode.hasChildNodes())
            // has a child, so return it
            return((MinetraNode)aNode.getFirstChild());
        while (!aNode.equals(contextNode)) {
            if (aNode.getNextSibling() != null)
                return((MinetraNode)aNode.getNextSibling());
            aNode=aNode.getParentWithin(rootNode);
        }
        // no more nodes
        return(null);
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        // The clone starts fresh and carries no position over.
        return(new DomNodeCursor());
    }
}
