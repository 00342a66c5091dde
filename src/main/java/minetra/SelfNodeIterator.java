package minetra;

/**
 * The path "/" on its own: the root node the query runs under, whatever the context node.
 */
public class SelfNodeIterator extends SelfAnyNodeIterator {

    public SelfNodeIterator() throws XPathException {
    }

    protected MinetraNode self() {
        return rootNode;
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        return new SelfNodeIterator();
    }
}
