package minetra;

/**
 * The empty node set.
 */
public class EmptyNodeIterator extends NodeIteratorBase {

    public MinetraNode firstNode() throws XPathException {
        return null;
    }

    public MinetraNode firstMatch() throws XPathException {
        return null;
    }

    public MinetraNode nextNode() throws XPathException {
        return null;
    }

    public int lastPosition() throws XPathException {
        return 0;
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        return new EmptyNodeIterator();
    }
}
