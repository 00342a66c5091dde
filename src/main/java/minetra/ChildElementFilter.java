package minetra;

import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class selects all the elements which reference other xlink enabled
 * resources as their child nodes.
 */
public class ChildElementFilter extends XLinkFilter {
    /**
     * The resources referenced by the currently processed node.
     */
    public Iterator<Node> elements;

    /**
     * Select all the elements which have an xlink attribute on them.
     * 
     * @param node The node to test.
     * 
     * @return <code>true</code> if this node is an element with an xlink
     *         attribute on it and this element has child nodes which reference
     *         other resources, <code>false</code> otherwise.
     */
    public boolean test(Node node) {
        // Only elements with xlink attributes are looked at, and the node type check guards the
        // cast.
        if ((node.getNodeType() == Node.ELEMENT_NODE) && 
            ((ElementImpl)node).hasXLinkAttributes()) {
            // The iterator is kept for process(), which must follow test() on the same node,
            // because process() drains it.
            this.elements = referencedResources((Element)node);
            // An element with xlink attributes but no referenced resources is not selected.
            return elements.hasNext();
        } else {
            return false;
        }
    }

    /**
     * If processing this node should result in an extra bit of other results,
     * perform that now.
     * 
     * @param node The node to process.
     */
    public void process(Node node) {
        // run through all the elements and add them to the results set.
        while (elements.hasNext()) nodes.addElement(elements.next());
    }
}
