package minetra;

/**
 * descendant::text(), descendant::comment() and the like: the descendants of the context node of
 * one node type, in document order. text() also takes CDATA sections. count is the 1-based
 * position of the current node.
 */
public class NodeTypeIterator extends TypedExpression {

    public NodeTypeIterator(short type) throws XPathException {
        super(type);
    }

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException {
        count = 0;
        currentNode = successor(contextNode);
        return nextMatch();
    }

    public MinetraNode nextNode() throws XPathException {
        currentNode = successor(currentNode);
        return nextMatch();
    }

    private MinetraNode nextMatch() throws XPathException {
        while (currentNode != null && !hasType(currentNode))
            currentNode = successor(currentNode);
        if (currentNode != null)
            count++;
        return currentNode;
    }

    private boolean hasType(MinetraNode node) {
        short cType = node.getNodeType();
        return cType == type || (type == 3 && cType == 4);
    }

    public int lastPosition() throws XPathException {
        if (cachedIndex != -1)
            return cachedIndex;
        cachedIndex = 0;
        for (MinetraNode cNode = successor(contextNode); cNode != null; cNode = successor(cNode)) {
            if (hasType(cNode))
                cachedIndex++;
        }
        return cachedIndex;
    }

    /** Pre-order step that never leaves the context node's subtree. */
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

    public NodeIteratorBase cloneIterator() throws XPathException {
        return new NodeTypeIterator(type);
    }
}
