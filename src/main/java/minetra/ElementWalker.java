/*
 * Walks the subtree under rootNode in document order and returns the element nodes that match this
 * walker's name and namespace. When the walk reaches an AbstractNodeDocument that does not lock
 * with its parent, the walker hands the search to a nested walker obtained from that container.
 * When the nested walker runs out, the walk resumes just past the container. The fields
 * currentElement, containerNode, walker and insideContainer carry this state between calls to
 * nextElement and previousNode, and reset() returns it to the not-started state.
 */
package minetra;

import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

import org.w3c.dom.Node;

public class ElementWalker extends TreeWalkerBase {
    /**
     * The container whose matches are currently being supplied by the nested walker;
     * findNextElement clears it when it skips past that container.
     */
    private DomNode containerNode;
    /**
     * Set true only when findNextElement enters a new container, so nextElement can tell whether
     * its result came from a fresh nested walker.
     */
    private boolean insideContainer = false;
    public ElementImpl currentElement;
    public MinetraTreeWalkerIf walker = null;

    public ElementWalker(DomNode rootNode, String name, String namespaceURI) {
        super(rootNode, name, namespaceURI);
        reset();
    }

    public void reset() {
        containerNode = null;
        walker = null;
        currentElement = null;
    }

    public ElementImpl currentElement() {
        return currentElement;
    }

    /**
     * A null currentElement means the walk has not started, either on first use or after reset().
     * In that case name codes are resolved lazily and the search begins at rootNode.
     */
    public Node nextElement() {
        Node element;
        ElementImpl result;

        if (currentElement == null) {
            if (!hasName()) {
                this.resolveNameCodes();
            }
            result = findNextElement(rootNode, rootNode);
            return result;
        }

        if (walker != null) {
            element = walker.nextNode();
            if (element != null) {
                currentElement = (ElementImpl) element;
                return element;
            } else {
                // Cleared before searching on, so that after findNextElement returns, the flag
                // shows whether that search entered another container.
                insideContainer = false;

                if (containerNode == null) {
                    return null;
                }
                // Searching from containerNode takes the skip-children branch of findNextElement.
                // If the result is a plain element, the flag is still false and the nested walker
                // is dropped, so later calls continue in document order from currentElement. If a
                // new container was entered, walker already holds its nested walker and must be
                // kept.
                result = findNextElement(containerNode, rootNode);
                if (!insideContainer && result != null) {
                    walker = null;
                }
                return result;
            }
        } else {
            result = findNextElement(currentElement, rootNode);
            return result;
        }
    }

    public Node previousNode() {
        ElementImpl element;
        ElementImpl result;

        if (currentElement == null) {
            return null;
        }
        if (walker != null) {
            element = (ElementImpl) walker.previousNode();
            if (element != null) {
                currentElement = element;
                return element;
            } else {
                // The nested walker is exhausted backwards, so the search moves on from the
                // container node. When containerNode is null, findPreviousElement returns null at
                // once and the search falls back to currentElement.
                result = findPreviousElement(containerNode, rootNode);
                if (result != null) {
                    walker = null;
                } else {
                    if (containerNode == null) {
                        result = findPreviousElement(currentElement, rootNode);
                    }
                }
                return result;
            }
        } else {
            result = findPreviousElement(currentElement, rootNode);
            return result;
        }
    }

    private ElementImpl findNextElement(DomNode n, DomNode origin) {
        DomNode next = null;
        // The children are skipped only when n is the container just finished. Clearing
        // containerNode here lets the in-document walk go on normally afterwards.
        if (containerNode != null && n instanceof AbstractNodeDocument && n == containerNode) {
            // the container's contents were already walked, so skip past them
            next = n.nextSkippingChildren((Node) origin);
            containerNode = null;
        } else {
            next = n.nextInDocument((Node) origin);
        }

        while (next != null) {
            // Such a container is searched through its own name walker instead of by walking into
            // its children node by node.
            if (next instanceof AbstractNodeDocument && !((AbstractNodeDocument) next).locksWithParent()) {
                insideContainer = true;
                containerNode = next;
                walker = containerNode.getElementsByTagNameWalkerNS(this.namespaceURI, this.name);
                Node potentialCurrentNode = null;
                if ((potentialCurrentNode = walker.nextNode()) != null) {
                    currentElement = (ElementImpl) potentialCurrentNode;
                    return currentElement;
                } else {
                    // If the container holds no match, the search recurses from the container
                    // itself. Because containerNode == next, that call skips the container's
                    // children.
                    walker = null;
                    return findNextElement(containerNode, origin);
                }
            }
            if (next instanceof ElementImpl && matches((ElementImpl) next)) {
                currentElement = (ElementImpl) next;
                return currentElement;

            }
            next = next.nextInDocument((Node) origin);
        }
        return null;
    }

    private ElementImpl findPreviousElement(DomNode n, DomNode origin) {
        if (n == null) {
            return null;
        }
        DomNode next = null;

        // The backward search checks only ElementImpl nodes by name and never builds a nested
        // container walker.
        next = n.previousInDocument((Node) origin);
        while (next != null) {
            if (next instanceof ElementImpl && matchesByName((ElementImpl) next)) {
                currentElement = (ElementImpl) next;
                return currentElement;

            }
            next = next.previousInDocument((Node) origin);
        }
        return null;
    }

}
