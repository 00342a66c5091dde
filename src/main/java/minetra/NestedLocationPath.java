/*
 * Evaluates two location steps in sequence: each node that first yields becomes the context for
 * second, with first's running count as the position and first itself as the node set. Results
 * come out as second's matches for one first node at a time, with nothing merged or removed. count
 * and currentNode track the last node returned, and lastPosition caches the total in cachedIndex.
 */
package minetra;

public class NestedLocationPath extends NodeIteratorBase {
    private NodeIteratorBase first, second;
    private boolean justChildren;
    /**
     * Marked transient, so it is not serialized; it is handed to a NodeSet when the length must be
     * found without counting directly.
     */
    private transient XPathQuery owner;

    public NestedLocationPath(NodeIteratorBase first, NodeIteratorBase second, 
                              boolean justChildren, XPathQuery owner) throws XPathException {
        this.first = first;
        this.second = second;
        this.justChildren = justChildren;
	cacheable = justChildren;
        this.owner = owner;
    }

    public boolean isChildrenOnly() {
        return justChildren;
    }
    
    /**
     * Runs a full pass over first without touching count or currentNode.
     */
    public MinetraNode firstNode() throws XPathException {
        first.reset(xpathContext, contextNode, position, nodeSet, rootNode);

        // Keep the earliest first node of second over all matches of first.
        MinetraNode oldNode = null;
        for (MinetraNode cStepNode = first.firstMatch(); cStepNode != null; cStepNode = first.nextNode()) {
            second.reset(xpathContext, cStepNode, first.getCount(), first, rootNode);
            MinetraNode cNode = second.firstNode();
            if (DocumentOrderComparator.documentOrder(oldNode, cNode) == 1) {
                oldNode = cNode;
            }
        }
        return oldNode;
    }

    public MinetraNode firstMatch() throws XPathException {
        count = 0;
        first.reset(xpathContext, contextNode, position, nodeSet, rootNode);

        // Skips first-step nodes whose second step yields nothing, and returns null only once
        // first is exhausted.
        for (MinetraNode cStepNode = first.firstMatch(); cStepNode != null; cStepNode = first.nextNode()) {
            second.reset(xpathContext, cStepNode, first.getCount(), first, rootNode);
            currentNode = second.firstMatch();
            if (currentNode != null) {
                count++;
                return currentNode;
            }
        }
        currentNode = null;
        return null;
    }

    public MinetraNode nextNode() throws XPathException {
        currentNode = second.nextNode();
        if (currentNode != null) {
            count++;
            return currentNode;
        }

        // When second runs out, this advances first and restarts second on each following node
        // until one gives a match.
        for (MinetraNode cStepNode = first.nextNode(); cStepNode != null; cStepNode = first.nextNode()) {
            second.reset(xpathContext, cStepNode, first.getCount(), first, rootNode);
            currentNode = second.firstMatch();
            if (currentNode != null) {
                count++;
                return currentNode;
            }
        }
        currentNode = null;
        return currentNode;
    }
    // expensive: iterates a copy of this path to count its nodes

    public int lastPosition() throws XPathException {
        if (cachedIndex != -1)
            return cachedIndex;

        NestedLocationPath mCopy = (NestedLocationPath) cloneIterator();

        mCopy.reset(xpathContext, contextNode, position, nodeSet, rootNode);
        // cacheable equals justChildren here, so a path that is not children-only is measured
        // through a NodeSet, while a children-only path is counted by walking the copy.
        if (!mCopy.isCacheable()) {
            NodeSet s = new NodeSet(mCopy, owner);
            s.reset(xpathContext, contextNode, position, nodeSet, rootNode);
            cachedIndex = s.lastPosition();
        } else {
            cachedIndex = 0;

            for (MinetraNode cNode = mCopy.firstMatch(); cNode != null; cNode = mCopy.nextNode()) {
                cachedIndex++;
            }
        }
        return cachedIndex;
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        return new NestedLocationPath(first.cloneIterator(), second.cloneIterator(), justChildren, owner);
    }
}
