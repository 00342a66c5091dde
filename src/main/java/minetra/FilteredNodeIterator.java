package minetra;

/**
 * A node set filtered by a predicate whose kind of value is known only when it is evaluated,
 * such as a call of a user function: a number keeps the node at that position, any other value
 * keeps the node when it is true.
 */
public class FilteredNodeIterator extends NumericPredicateNodeSet {

    public FilteredNodeIterator(NodeQueryBase predicate, NodeIteratorBase nodes, XPathQuery owner)
            throws XPathException {
        super(predicate, nodes, owner);
    }

    protected boolean keeps(XPathObject result, int nodePosition) throws XPathException {
        // Type 4 is a number.
        if (result.getType() == 4)
            return super.keeps(result, nodePosition);
        return result.toBoolean();
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        return new FilteredNodeIterator(predicate, nodes.cloneIterator(), owner);
    }
}
