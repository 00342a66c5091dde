/*
 * Holds the name matching shared by element walkers. The constructor resolves the target name and
 * namespace URI to integer codes in the root's NameTable. matches compares an element's codes with
 * them, while matchesByName compares strings instead. Subclasses supply the traversal through
 * reset, nextElement and currentElement. firstNode, nextNode, lastNode and currentNode are built
 * on those, so calling them moves the walker's position.
 */
package minetra;

import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

import org.w3c.dom.Node;

/**
 * Abstract base class for tree walkers that look for elements by name.
 */
public abstract class TreeWalkerBase implements MinetraTreeWalkerIf {

    public DomNode rootNode;
    public int currentNameCode;
    public int currentNamespaceCode;
    public String name;
    public String namespaceURI;

    public abstract void reset();

    public abstract Node nextElement();

    public abstract Node previousNode();

    public abstract ElementImpl currentElement();

    public TreeWalkerBase(DomNode rootNode, String name, String namespaceURI) {
        this.rootNode = rootNode;
        this.name = name;
        this.namespaceURI = namespaceURI;
        // The codes are resolved once here; if the public name fields are changed later,
        // resolveNameCodes has to be called again for matches to follow.
        resolveNameCodes();
    }

    public Node getRoot() {
        return rootNode;
    }

    public void resolveNameCodes() {
        NameTable nameBase = rootNode.getNameBase();
        currentNameCode = nameBase.codeFor(name);
        currentNamespaceCode = nameBase.codeFor(namespaceURI);
    }

    /**
     * A code of -1 means the name was not found in the table.
     */
    public boolean hasName() {
        return currentNameCode != -1;
    }

    public boolean matches(ElementImpl element) {
        return element.getLocalNameCode() == currentNameCode
                && matchesNamespace(element.getNamespaceCode());
    }

    /**
     * With a null namespace, only elements with namespace code -1 match. Otherwise the element's
     * code must be set and equal to the resolved one, so a namespace that resolved to -1 matches
     * no element.
     */
    public boolean matchesNamespace(int elemNamespaceURICode) {
        // Either both are null ...
        final boolean exactNull = elemNamespaceURICode == -1 && namespaceURI == null;
        // ... or both are coded and equal
        final boolean exactEqual = elemNamespaceURICode != -1 && elemNamespaceURICode == currentNamespaceCode;
        return exactNull || exactEqual;
    }

    /**
     * With no namespace, the full node name including any prefix is compared; otherwise local name
     * and namespace URI must both be equal.
     */
    public boolean matchesByName(ElementImpl element) {
        // Either there is no namespace and the node name matches ...
        final boolean exactNull = namespaceURI == null && element.getNodeName().equals(name);
        // ... or local name and namespace both match
        final boolean exactEqual = namespaceURI != null
                && name.equals(element.getLocalName())
                && namespaceURI.equals(element.getNamespaceURI());
        return exactNull || exactEqual;
    }

    public Node nextNode() {
        return nextElement();
    }

    /**
     * Starts from the current element and steps to the end, leaving the walker exhausted; if
     * nothing follows, the current element is returned.
     */
    public Node lastNode() {
        Node lastElement = currentElement();
        while (nextNode() != null) {
            lastElement = currentElement();
        }
        return lastElement;
    }

    /**
     * Resetting first makes the result independent of wherever the walker was before.
     */
    public Node firstNode() {
        reset();
        return nextNode();
    }

    public Node currentNode() {
        return currentElement();
    }
}
