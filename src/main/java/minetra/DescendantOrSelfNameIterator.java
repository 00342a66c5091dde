package minetra;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import org.w3c.dom.Node;

/**
 * descendant-or-self::name: the context node and its descendants that are elements with the
 * given expanded name, in document order. The name ids are looked up again whenever the walk
 * leaves a library child that does not lock with its parent.
 */
public class DescendantOrSelfNameIterator extends NameEntry {

    public DescendantOrSelfNameIterator(PrefixedName name) throws XPathException {
        super(name);
    }

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException {
        count = 0;
        // A point or a range is no element and has no descendants.
        if (contextNode.getNodeType() == 301 || contextNode.getNodeType() == 302) {
            currentNode = null;
            return currentNode;
        }
        currentNode = contextNode;
        assignNameIds(currentNode.getNameBase());
        return nextMatch();
    }

    public MinetraNode nextNode() throws XPathException {
        currentNode = step(currentNode);
        return nextMatch();
    }

    /** Moves currentNode forward to the first matching node, itself included. */
    private MinetraNode nextMatch() throws XPathException {
        while (currentNode != null && !matches(currentNode))
            currentNode = step(currentNode);
        if (currentNode != null)
            count++;
        return currentNode;
    }

    protected boolean matches(MinetraNode node) {
        return node.getNodeType() == Node.ELEMENT_NODE
                && ((ElementImpl) node).getLocalNameCode() == nameLocalCode
                && ((ElementImpl) node).getNamespaceCode() == nameUriCode;
    }

    /** The next node in document order within the context node's subtree, with the name ids kept current. */
    private MinetraNode step(MinetraNode aNode) throws XPathException {
        MinetraNode next = successor(aNode);
        if (next != null && aNode instanceof MinetraLibraryChildIf
                && !((MinetraLibraryChildIf) aNode).locksWithParent())
            assignNameIds(next.getNameBase());
        return next;
    }

    private MinetraNode successor(MinetraNode aNode) throws XPathException {
        if (aNode.hasChildNodes())
            return (MinetraNode) aNode.getFirstChild();
        while (!aNode.equals(contextNode)) {
            if (aNode.getNextSibling() != null)
                return (MinetraNode) aNode.getNextSibling();
            aNode = aNode.getParentWithin(rootNode);
        }
        return null;
    }

    public int lastPosition() throws XPathException {
        if (cachedIndex != -1)
            return cachedIndex;
        // Counts with a copy, so the position of this iterator is left as it is.
        DescendantOrSelfNameIterator counter = (DescendantOrSelfNameIterator) cloneIterator();
        counter.reset(xpathContext, contextNode, position, nodeSet, rootNode);
        cachedIndex = 0;
        for (MinetraNode n = counter.firstMatch(); n != null; n = counter.nextNode())
            cachedIndex++;
        return cachedIndex;
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        return new DescendantOrSelfNameIterator(name);
    }
}
