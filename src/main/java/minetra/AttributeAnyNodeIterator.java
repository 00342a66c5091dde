/*
 * Steps through the context node's attribute map by index. firstMatch reads the map, resets the
 * counters and yields the first attribute. nextNode yields the attribute after the stored index,
 * and both methods count each node they return. lastPosition answers with the map's length, or 0
 * when the node has no map, and keeps that answer in cachedIndex for later calls.
 */
package minetra;

import org.w3c.dom.NamedNodeMap;

/**
 * Iterates over all attributes of an element.
 *
 */
public class AttributeAnyNodeIterator extends NodeIteratorBase {

    transient private NamedNodeMap attributes;
    /**
     * Index in the map of the attribute last returned; nextNode continues from index + 1, so after
     * item 2 it tries item 3.
     */
    private int index;

    public AttributeAnyNodeIterator() throws XPathException {
    }

    public MinetraNode firstNode()
            throws XPathException {
        return firstMatch();
    }

    public MinetraNode firstMatch()
            throws XPathException {
        count = 0;
        index = 0;
        attributes = contextNode.getAttributes();
        if (attributes == null) {
            currentNode = null;
            return currentNode;
        }
        // The loop body returns on its first pass, so this yields item 0 when the map is non-empty
        // and falls through to null when it is empty.
        for (int i = 0; i < attributes.getLength(); i++) {
            MinetraNode a = (MinetraNode) attributes.item(i);
            index = i;
            currentNode = a;
            count++;
            return currentNode;
        }
        currentNode = null;
        return currentNode;
    }

    public MinetraNode nextNode()
            throws XPathException {
        // Reads the map captured by firstMatch, so firstMatch must run first on the current
        // context node.
        int i = index + 1;
        if (i < attributes.getLength()) {
            MinetraNode a = (MinetraNode) attributes.item(i);
            index = i;
            currentNode = a;
            count++;
            return currentNode;
        } else {
            currentNode = null;
            return currentNode;
        }
    }

    public int lastPosition()
            throws XPathException {
        if (cachedIndex != -1) {
            return cachedIndex;
        }
        cachedIndex = 0;
        NamedNodeMap attributes = contextNode.getAttributes();
        if (attributes == null) {
            cachedIndex = 0;
            return cachedIndex;
        }
        cachedIndex = attributes.getLength();
        return cachedIndex;
    }

    public NodeIteratorBase cloneIterator()
            throws XPathException {
        return new AttributeAnyNodeIterator(); // TODO: context node?
    }
}
