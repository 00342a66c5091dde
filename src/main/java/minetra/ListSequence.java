package minetra;

import java.util.Iterator;
import java.util.List;

/**
 * A node set over a list of nodes that the caller has already put in document order without
 * repeats. The list may be walked any number of times.
 */
public class ListSequence extends NodeIteratorBase {

    private final List nodes;

    private transient Iterator iterator;

    public ListSequence(List nodes) {
        this.nodes = nodes;
    }

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException {
        count = 0;
        iterator = nodes.iterator();
        return nextNode();
    }

    public MinetraNode nextNode() throws XPathException {
        if (iterator != null && iterator.hasNext()) {
            count++;
            currentNode = (MinetraNode) iterator.next();
        } else {
            currentNode = null;
        }
        return currentNode;
    }

    public int lastPosition() throws XPathException {
        return nodes.size();
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        return new ListSequence(nodes);
    }
}
