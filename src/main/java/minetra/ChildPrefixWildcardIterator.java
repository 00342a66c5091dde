package minetra;

import org.w3c.dom.Node;

/**
 * child::prefix:*: the element children of the context node in the namespace of the given
 * name, in document order. count is the 1-based position of the current node.
 */
public class ChildPrefixWildcardIterator extends NameEntry {

    public ChildPrefixWildcardIterator(PrefixedName name) throws XPathException {
        super(name);
    }

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException {
        count = 0;
        currentNode = (MinetraNode) contextNode.getFirstChild();
        // All children share one name base, the one of the first child.
        if (currentNode != null)
            assignNameIds(currentNode.getNameBase());
        return nextMatch();
    }

    public MinetraNode nextNode() throws XPathException {
        currentNode = (MinetraNode) currentNode.getNextSibling();
        return nextMatch();
    }

    /** Moves currentNode forward to the first matching sibling, itself included. */
    private MinetraNode nextMatch() throws XPathException {
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE
                    && ((ElementImpl) currentNode).getNamespaceCode() == nameUriCode) {
                count++;
                break;
            }
            currentNode = (MinetraNode) currentNode.getNextSibling();
        }
        return currentNode;
    }

    public int lastPosition() throws XPathException {
        if (cachedIndex != -1)
            return cachedIndex;
        cachedIndex = 0;
        MinetraNode cNode = (MinetraNode) contextNode.getFirstChild();
        if (cNode == null)
            return cachedIndex;
        int nsCode = cNode.getNameBase().codeFor(name.getNamespaceUri());
        for (; cNode != null; cNode = (MinetraNode) cNode.getNextSibling()) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE
                    && ((ElementImpl) cNode).getNamespaceCode() == nsCode)
                cachedIndex++;
        }
        return cachedIndex;
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        return new ChildPrefixWildcardIterator(name);
    }
}
