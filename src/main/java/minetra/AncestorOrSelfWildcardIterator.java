/*
 * Builds the ancestor-or-self chain of the context node up to the root node, keeps only nodes of
 * type 1, and returns them outermost first. firstMatch fills the list and its iterator, so it must
 * run before nextNode, which steps through that iterator. lastPosition walks the same chain again
 * on its own and stores the count in cachedIndex. Context nodes of type 301 or 302 are first
 * resolved to the node they refer to.
 */
package minetra;

import java.util.Iterator;
import java.util.Vector;

/**
 *   An AncestorOrSelfWildcardIterator is a NodeIteratorBase for ancestor-or-self::*.
 */
public class AncestorOrSelfWildcardIterator extends NodeIteratorBase {
    private transient Vector nodes;
    private transient Iterator nodeIterator;

    public AncestorOrSelfWildcardIterator() throws XPathException {
        super();
    }

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException {
        nodes = new Vector();
        MinetraNode cNode = null;
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getNodeRef();
        } else if (contextNode.getNodeType() == 302) {
            cNode = contextNode.getPosition().getNodeRef();
        } else {
            cNode = contextNode;
        }
        while (cNode != null) {
            if (cNode.getNodeType() == 1) {
                // Inserting at index 0 while climbing reverses the walk: a chain self, parent,
                // grandparent ends up as [grandparent, parent, self].
                nodes.insertElementAt(cNode, 0);
            }
            cNode = cNode.getParentWithin(rootNode);
        }
        count = 0;
        nodeIterator = nodes.iterator();
        if (nodeIterator.hasNext()) {
            currentNode = (MinetraNode) nodeIterator.next();
        } else {
            currentNode = null;
        }
        if (currentNode != null) {
            // count starts at the number of matches and drops by one on each nextNode call; it
            // stays 0 when nothing matched.
            count = nodes.size();
        }
        return currentNode;
    }

    public MinetraNode nextNode() throws XPathException {
        if (nodeIterator.hasNext()) {
            currentNode = (MinetraNode) nodeIterator.next();
            count--;
        } else {
            currentNode = null;
        }
        return currentNode;
    }

    public int lastPosition() throws XPathException {
        // A value of -1 means the count has not been computed yet; later calls return the stored
        // count without walking again.
        if (cachedIndex != -1) {
            return cachedIndex;
        }
        cachedIndex = 0;
        MinetraNode cNode = null;
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getNodeRef();
        } else if (contextNode.getNodeType() == 302) {
            cNode = contextNode.getPosition().getNodeRef();
        } else {
            cNode = contextNode;
        }
        while (cNode != null) {
            if (cNode.getNodeType() == 1) {
                cachedIndex++;
            }
            cNode = cNode.getParentWithin(rootNode);
        }
        return cachedIndex;
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        // The new iterator shares none of this one's walked state.
        return new AncestorOrSelfWildcardIterator();
    }
}
