package minetra;

/**
 * A node set, containing a filter. The filter is an XPath expression<br>
 * which will be evaluated for every element in the set. If the result<br>
 * is true, the element is returned by the nextNode() and firstNode()
 * methods.<br>
 * Pass positionAsked = true if position() or last() are needed in the
 * filter expression. In this case a NodeSet will be created for all
 * nodes under consideration, unless the node set is already cacheable.
 */

public class FilteredNodeSet extends NodeIteratorBase {

    private NodeQueryBase evaluator;
    private NodeIteratorBase sourceSet;
    private boolean positionAsked;
    private transient XPathQuery owner;
    /** 1, or -1 over a reverse axis, whose positions count down from the last. */
    private transient int countStep = 1;

    public FilteredNodeSet(NodeQueryBase evaluator, NodeIteratorBase nodeSet,
                           boolean positionAsked, XPathQuery owner)
        throws XPathException {
        this.evaluator = evaluator;
        this.owner = owner;
        this.cacheable = nodeSet.isCacheable();
        this.positionAsked = positionAsked;
        if (positionAsked && !cacheable) {
            // the filter asks for position(). We need a new context position
            // for every evaluation. In order to make this happen, we wrap the
            // node set in a cached node set.
            sourceSet = new NodeSet(nodeSet, owner);
            // From here on firstNode goes through firstMatch, which evaluates the filter directly
            // on the wrapped set.
            cacheable = true;
        } else {
            sourceSet = nodeSet;
        }
    }

    /**
     * Returns the first element in the node set for which<br>
     * the filter returned true.
     */

    public MinetraNode firstNode() throws XPathException {

        if (cacheable) {
            return firstMatch();
        } else {
            MinetraNode oldNode = null;

            // Without caching, the underlying set is walked again from its start; oldNode holds
            // the last node tested.
            sourceSet.reset(xpathContext, contextNode, position, nodeSet, rootNode);
            MinetraNode cNode = sourceSet.firstMatch();
            while (cNode != null) {
                // skip nodes that are ordered before the previously tested node
                if (DocumentOrderComparator.documentOrder(oldNode, cNode) == -1) {
                    cNode = sourceSet.nextNode();
                }
                else {
                    // The context position given to the filter is the underlying set's count, not
                    // the number of matches.
                    evaluator.setContext(xpathContext, cNode, sourceSet.getCount(),
                                         sourceSet, rootNode);
                    XPathObject result = evaluator.evaluate();
                    if (result.toBoolean()) {
                        // the filter returned true
                        return cNode;
                    }
                    oldNode = cNode;
                    cNode = sourceSet.nextNode();
                }
            }
        }
        // did not find any matching nodes in the set.
        return null;
    }

    /**
     * Returns the first element in the set that matches the filter.
     */

    public MinetraNode firstMatch() throws XPathException {

        // count is reset here and moved only on a match, so it gives the filtered nodes' positions
        // (from the last down over a reverse axis).
        count = 0;
        sourceSet.reset(xpathContext, contextNode, position, nodeSet, rootNode);
        currentNode = sourceSet.firstMatch();
        countStep = sourceSet.getCount() > 1 ? -1 : 1;
        if (countStep < 0) count = lastPosition() + 1;
        while (currentNode != null) {
            evaluator.setContext(xpathContext, currentNode, sourceSet.getCount(),
                                 sourceSet, rootNode);
            XPathObject result=evaluator.evaluate();
            if (result.toBoolean()) {
                // return the first that matches
                count += countStep;
                return currentNode;
            }
            currentNode = sourceSet.nextNode();
        }
        return currentNode;
    }

    /**
     * Returns the next element in the set that matches the filter.
     */

    public MinetraNode nextNode() throws XPathException {

        currentNode = sourceSet.nextNode();
        while (currentNode != null) {
            evaluator.setContext(xpathContext, currentNode, sourceSet.getCount(),
                                 sourceSet, rootNode);
	    
            XPathObject result = evaluator.evaluate();
            if (result.toBoolean()) {
                // return the first that matches
                count += countStep;
                return currentNode;
            }
            currentNode = sourceSet.nextNode();
        }
        return currentNode;
    }

    public int lastPosition() throws XPathException {

        // -1 means last() has not been computed yet; once computed, the result is returned on
        // later calls.
        if (cachedIndex != -1) {
            return cachedIndex;
        } else {
            // A clone is walked so that this iterator's position and currentNode stay unchanged.
            NodeIteratorBase nodeSetCopy = sourceSet.cloneIterator();
            nodeSetCopy.reset(xpathContext, contextNode, position, nodeSet, rootNode);
            // if the copy of nodeSet is not cacheable, make it cacheable
            if (!nodeSetCopy.isCacheable()) {
                nodeSetCopy = new NodeSet(nodeSetCopy, owner);
                nodeSetCopy.reset(xpathContext, contextNode, position, nodeSet, rootNode);
            }
            cachedIndex = 0;
            MinetraNode cNode = nodeSetCopy.firstMatch();
            while (cNode != null) {
                evaluator.setContext(xpathContext, cNode, nodeSetCopy.getCount(),
                                     nodeSetCopy, rootNode);
                XPathObject result = evaluator.evaluate();
                if (result.toBoolean()) {
                    cachedIndex++;
                }
                cNode = nodeSetCopy.nextNode();
            }
            return cachedIndex;
        }
    }

    /**
     * Returns a clone of this iterator.
     */

    public NodeIteratorBase cloneIterator() throws XPathException {

        // sourceSet may already be the cached wrapper, so the clone sees a cacheable set and does
        // not wrap it again.
        return new FilteredNodeSet(evaluator, sourceSet.cloneIterator(),
                                   positionAsked, owner);

    }
}
