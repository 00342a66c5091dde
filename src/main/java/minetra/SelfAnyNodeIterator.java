package minetra;

/**
 * self::node() and ".": the context node itself, whatever its kind.
 */
public class SelfAnyNodeIterator extends NodeIteratorBase {

    public SelfAnyNodeIterator() throws XPathException {
    }

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException {
        currentNode = self();
        count = currentNode != null ? 1 : 0;
        return currentNode;
    }

    public MinetraNode nextNode() throws XPathException {
        currentNode = null;
        return currentNode;
    }

    public int lastPosition() throws XPathException {
        return self() != null ? 1 : 0;
    }

    /** The node this iterator gives. */
    protected MinetraNode self() {
        return contextNode;
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        return new SelfAnyNodeIterator();
    }
}
