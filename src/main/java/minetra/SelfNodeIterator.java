package minetra;

/**
 * The path "/" on its own: the root node the query runs under, whatever the context node.
 */
public class SelfNodeIterator extends NodeIteratorBase {

    public SelfNodeIterator() throws XPathException {
    }

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException {
        currentNode = rootNode;
        count = currentNode != null ? 1 : 0;
        return currentNode;
    }

    public MinetraNode nextNode() throws XPathException {
        currentNode = null;
        return currentNode;
    }

    public int lastPosition() throws XPathException {
        return rootNode != null ? 1 : 0;
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        return new SelfNodeIterator();
    }
}
