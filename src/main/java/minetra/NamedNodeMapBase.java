/*
 * Looks up, replaces, appends and removes nodes by name in the list a subclass returns from
 * getNodes. Reads ask for that list with getNodes(true), and writes ask with getNodes(false) only
 * after the readOnly flag is checked. Each lookup goes through indexOf, a linear scan that matches
 * either the node name or the namespace URI plus local name.
 */
package minetra;

import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A named node map over the list of nodes a subclass hands on. A read-only map refuses every
 * change; otherwise the list itself is changed.
 */
public abstract class NamedNodeMapBase implements NamedNodeMap {

    private final boolean readOnly;

    public NamedNodeMapBase(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /** The nodes of the map, in order. */
    public abstract List<Node> getNodes(boolean readOnly);

    public Node item(int index) {
        List<Node> nodes = getNodes(true);
        // Any index outside the list, negative ones included, gives null rather than an exception.
        return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
    }

    public int getLength() {
        return getNodes(true).size();
    }

    public Node getNamedItem(String name) {
        int index = indexOf(null, name, false);
        return index < 0 ? null : getNodes(true).get(index);
    }

    public Node getNamedItemNS(String namespaceURI, String localName) {
        int index = indexOf(namespaceURI, localName, true);
        return index < 0 ? null : getNodes(true).get(index);
    }

    public Node setNamedItem(Node node) throws DOMException {
        // Returns the node that was replaced, or null when the name was new and the node was
        // appended; a map of two nodes then holds it at index 2.
        return put(node, indexOf(null, node.getNodeName(), false));
    }

    public Node setNamedItemNS(Node node) throws DOMException {
        // A node without a local name, as DOM level 1 methods make, is matched by its node name,
        // the same fallback indexOf uses.
        String localName = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
        return put(node, indexOf(node.getNamespaceURI(), localName, true));
    }

    public Node removeNamedItem(String name) throws DOMException {
        return remove(indexOf(null, name, false));
    }

    public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException {
        return remove(indexOf(namespaceURI, localName, true));
    }

    /**
     * Only the first match is returned, so with duplicate names only the first is found, replaced
     * or removed.
     */
    private int indexOf(String namespaceURI, String name, boolean byNamespace) {
        List<Node> nodes = getNodes(true);
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            if (byNamespace) {
                String localName = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
                String uri = node.getNamespaceURI();
                // A null namespaceURI matches only nodes whose URI is null; an empty string is
                // compared as a distinct value.
                if (name.equals(localName) && (namespaceURI == null ? uri == null : namespaceURI.equals(uri)))
                    return i;
            } else if (name.equals(node.getNodeName())) {
                return i;
            }
        }
        return -1;
    }

    private Node put(Node node, int index) {
        // The check comes first, so a read-only map never asks for the writable list.
        checkWritable();
        List<Node> nodes = getNodes(false);
        if (index < 0) {
            nodes.add(node);
            return null;
        }
        return nodes.set(index, node);
    }

    private Node remove(int index) {
        checkWritable();
        // Unlike put, which appends when nothing matches, removal of a missing name fails.
        if (index < 0)
            throw new DOMException(DOMException.NOT_FOUND_ERR, "No such node in the map");
        return getNodes(false).remove(index);
    }

    private void checkWritable() {
        if (readOnly)
            throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "The map is read-only");
    }
}
