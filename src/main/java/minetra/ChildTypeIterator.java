package minetra;

/**
 * child::text(), child::comment(), child::processing-instruction() and the like: the children of
 * the context node of one node type, in document order. text() also takes CDATA sections.
 * count is the 1-based position of the current node.
 */
public class ChildTypeIterator extends TypedExpression {

    public ChildTypeIterator(short type) throws XPathException {
        super(type);
    }

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException {
        count = 0;
        currentNode = (MinetraNode) contextNode.getFirstChild();
        return nextMatch();
    }

    public MinetraNode nextNode() throws XPathException {
        currentNode = (MinetraNode) currentNode.getNextSibling();
        return nextMatch();
    }

    private MinetraNode nextMatch() {
        while (currentNode != null && !hasType(currentNode))
            currentNode = (MinetraNode) currentNode.getNextSibling();
        if (currentNode != null)
            count++;
        return currentNode;
    }

    /** Whether the node is of this iterator's type; type 3 (text) also takes type 4 (CDATA). */
    protected boolean hasType(MinetraNode node) {
        short cType = node.getNodeType();
        return cType == type || (type == 3 && cType == 4);
    }

    public int lastPosition() throws XPathException {
        if (cachedIndex != -1)
            return cachedIndex;
        cachedIndex = 0;
        for (MinetraNode cNode = (MinetraNode) contextNode.getFirstChild(); cNode != null;
                cNode = (MinetraNode) cNode.getNextSibling()) {
            if (hasType(cNode))
                cachedIndex++;
        }
        return cachedIndex;
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        return new ChildTypeIterator(type);
    }
}
