/*
 * Lists a parent's children without keeping a copy. Each call walks the sibling chain from the
 * first child, so results follow later changes, at a cost linear in position.
 */
package minetra;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A NodeList that gets you all the children of a certain parent node.
 */
public class LiveChildNodeList implements NodeList {

    public Node parent;

    public LiveChildNodeList(Node parentNode) {
        parent = parentNode;
    }

    public Node item(int index) {
        Node child = parent.getFirstChild();
        int count = 0;
        // With three children, index 2 gives the third child and index 3 gives null.
        while (child != null && count < index) {
            count++;
            child = child.getNextSibling();
        }
        return child;
    }

    public int getLength() {
        int count = 0;
        Node child = parent.getFirstChild();
        while (child != null) {
            count++;
            child = child.getNextSibling();
        }
        return count;
    }
}
