package minetra;

import org.w3c.dom.Node;

/**
 * following::node(): every node after the context node in document order within rootNode,
 * leaving out the context node's descendants. An attribute context starts at its element's first
 * child (or after the element if it has none), a namespace context after its element, a point or
 * range after the node it refers to. count is the 1-based position.
 */
public class DocumentOrderIterator extends NodeIteratorBase {

    public DocumentOrderIterator() throws XPathException {
    }

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException {
        count = 0;
        currentNode = startNode();
        if (currentNode != null)
            count++;
        return currentNode;
    }

    public MinetraNode nextNode() throws XPathException {
        currentNode = successor(currentNode);
        if (currentNode != null)
            count++;
        return currentNode;
    }

    public int lastPosition() throws XPathException {
        if (cachedIndex != -1)
            return cachedIndex;
        cachedIndex = 0;
        for (MinetraNode cNode = startNode(); cNode != null; cNode = successor(cNode))
            cachedIndex++;
        return cachedIndex;
    }

    /** The first node after the context node's subtree, or null. */
    private MinetraNode startNode() throws XPathException {
        MinetraNode cNode = contextNode;
        if (cNode.equals(rootNode))
            return null;
        if (cNode.getNodeType() == 301)
            cNode = contextNode.getNodeRef();
        else if (cNode.getNodeType() == 302)
            cNode = contextNode.getPosition().getNodeRef();
        else if (cNode.getNodeType() == Node.ATTRIBUTE_NODE)
            return successor((MinetraNode) ((AttrImpl) cNode).getOwnerElement());
        else if (cNode.getNodeType() == 202)
            cNode = (MinetraNode) cNode.getParentNode();
        return after(cNode);
    }

    /** The next node in document order after aNode's subtree, within rootNode. */
    private MinetraNode after(MinetraNode aNode) throws XPathException {
        while (!aNode.equals(rootNode)) {
            if (aNode.getNextSibling() != null)
                return (MinetraNode) aNode.getNextSibling();
            aNode = aNode.getParentWithin(rootNode);
        }
        return null;
    }

    /** Pre-order step: children before siblings. */
    private MinetraNode successor(MinetraNode aNode) throws XPathException {
        if (aNode.hasChildNodes())
            return (MinetraNode) aNode.getFirstChild();
        return after(aNode);
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        return new DocumentOrderIterator();
    }
}
