/*
 * Presents a tree walker as a NodeList by walking it again from the start on every call, so each
 * call moves the walker's position.
 */
package minetra;

import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeListAdapter implements NodeList {

    private MinetraTreeWalkerIf walker;

    public NodeListAdapter(MinetraTreeWalkerIf walker) {
        this.walker = walker;
    }

    /**
     * Steps index times from the first node: index 2 gives the third node, a negative index gives
     * the first, and null comes back past the end.
     */
    public Node item(int index) {
        Node node = walker.firstNode();
        int count = 0;
        while (node != null && count < index) {
            node = walker.nextNode();
            count++;
        }

        return node;
    }

    /**
     * Counts by walking the whole walker each time.
     */
    public int getLength() {
        int i = 0;
        Node node = walker.firstNode();
        while (node != null) {
            node = walker.nextNode();
            i++;
        }
        return i;
    }
}
