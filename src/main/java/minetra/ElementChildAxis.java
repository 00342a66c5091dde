/*
 * Walks the element children of the context node in document order, skipping text, comments and
 * other non-element children. firstMatch starts the walk and nextNode continues it from the
 * current node, each raising count when it yields an element. lastPosition counts all element
 * children once and caches the result.
 */
package minetra;

import org.w3c.dom.Node;

public class ElementChildAxis extends NodeIteratorBase {
    public ElementChildAxis() throws XPathException {
        super();
    }

    public MinetraNode firstNode() throws XPathException { // Returns the first
                                                         // element child of
                                                         // the context node
        return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException { // Does not return
                                                          // the child, but the
                                                          // first matching
                                                          // child of an element
                                                          // node
        count = 0;
        // count is reset and becomes 1 only if an element child exists; a context node without
        // element children gives null.
        currentNode = (MinetraNode) contextNode.getFirstChild();
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                count++;
                break;
            }
            currentNode = (MinetraNode) currentNode.getNextSibling();
        }
        return currentNode;
    }

    /**
     * Continues from currentNode, so firstMatch must have returned non-null first. count then
     * holds the 1-based position of the returned element.
     */
    public MinetraNode nextNode() throws XPathException { // Returns the next
                                                        // element sibling
        currentNode = (MinetraNode) currentNode.getNextSibling();
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                count++;
                break;
            }
            currentNode = (MinetraNode) currentNode.getNextSibling();
        }
        return currentNode;
    }

    public int lastPosition() throws XPathException { // Returns the number
                                                      // of element children
        if (cachedIndex != -1) return cachedIndex;
        // Reached only while cachedIndex is still -1. The count uses its own cursor, so the
        // iteration is undisturbed; for example children text, a, comment, b give 2.
        cachedIndex = 0;
        MinetraNode cNode = (MinetraNode) contextNode.getFirstChild();
        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                cachedIndex++;
            }
            cNode = (MinetraNode) cNode.getNextSibling();
        }
        return cachedIndex;
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        // Returns a fresh axis from the no-argument constructor, with none of this iterator's
        // position or cached count.
        return new ElementChildAxis();
    }
}
