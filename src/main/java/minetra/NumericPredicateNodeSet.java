package minetra;

/**
 * A node set filtered by a predicate whose value is a number that is not known before the
 * evaluation, such as [last()] or [$n]: the predicate is evaluated for each node, with that
 * node's position and the whole set as its context, and the node is kept when the number equals
 * its position. A set that can be walked only once is first cached in a NodeSet, so that last()
 * can be answered.
 */
public class NumericPredicateNodeSet extends NodeIteratorBase {

    protected NodeQueryBase predicate;

    protected NodeIteratorBase nodes;

    protected transient XPathQuery owner;
    /** 1, or -1 over a reverse axis, whose positions count down from the last. */
    private transient int countStep = 1;

    public NumericPredicateNodeSet(NodeQueryBase predicate, NodeIteratorBase nodes, XPathQuery owner)
            throws XPathException {
        this.predicate = predicate;
        this.owner = owner;
        this.nodes = nodes.isCacheable() ? nodes : new NodeSet(nodes, owner);
    }

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException {
        count = 0;
        nodes.reset(xpathContext, contextNode, position, nodeSet, rootNode);
        currentNode = nodes.firstMatch();
        countStep = nodes.getCount() > 1 ? -1 : 1;
        if (countStep < 0) count = lastPosition() + 1;
        return nextMatch();
    }

    public MinetraNode nextNode() throws XPathException {
        currentNode = nodes.nextNode();
        return nextMatch();
    }

    private MinetraNode nextMatch() throws XPathException {
        while (currentNode != null && !accepts(nodes, currentNode))
            currentNode = nodes.nextNode();
        if (currentNode != null)
            count += countStep;
        return currentNode;
    }

    /** Evaluates the predicate for node, the current node of set, and tells whether it is kept. */
    private boolean accepts(NodeIteratorBase set, MinetraNode node) throws XPathException {
        int nodePosition = set.getCount();
        predicate.setContext(xpathContext, node, nodePosition, set, rootNode);
        return keeps(predicate.evaluate(), nodePosition);
    }

    /** Whether a predicate value keeps the node at the given position. */
    protected boolean keeps(XPathObject result, int nodePosition) throws XPathException {
        return result.toNumber() == nodePosition;
    }

    public int lastPosition() throws XPathException {
        if (cachedIndex != -1)
            return cachedIndex;
        // A copy is walked, so the position of this iterator is left as it is.
        NodeIteratorBase copy = nodes.cloneIterator();
        copy.reset(xpathContext, contextNode, position, nodeSet, rootNode);
        cachedIndex = 0;
        for (MinetraNode cNode = copy.firstMatch(); cNode != null; cNode = copy.nextNode()) {
            if (accepts(copy, cNode))
                cachedIndex++;
        }
        return cachedIndex;
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        return new NumericPredicateNodeSet(predicate, nodes.cloneIterator(), owner);
    }
}
