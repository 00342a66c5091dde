package minetra;

/**
 * Iterates over the nodes of a given node type, starting at the first
 * node after the context node's subtree.
 */
public class FollowingNodeTypeIterator extends TypedExpression {

    public FollowingNodeTypeIterator(short type) throws XPathException {
        super(type);
    }

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    /**
     * Same start rule as for element matching: the first node after the context node's subtree, or
     * null.
     */
    private MinetraNode findStartNode() throws XPathException {
        MinetraNode cNode = contextNode;
        if (cNode.equals(rootNode)){
            //nothing follows the root node.
            return null;
        }
        // resolve wrapper node types to the node they stand for.
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getNodeRef();
        } else if (cNode.getNodeType() == 302) {
            cNode = (contextNode.getPosition()).getNodeRef();
        } else if (cNode.getNodeType() == 2) {
            cNode = ((MinetraNode) ((AttrImpl) cNode).getOwnerElement());
            // an attribute comes before its element's children, so they follow it.
            if (cNode.hasChildNodes()) return (MinetraNode) cNode.getFirstChild();
        } else if (cNode.getNodeType() == 202) {
            cNode = (MinetraNode)cNode.getParentNode();
        }
        // context node should not be a descendant of cNode, therefor the first
        // node after basenode which has a nextsibling is the first node.
        while (!cNode.equals(rootNode)) {
            if (cNode.getNextSibling() != null) {
                return (MinetraNode) cNode.getNextSibling();
            }
            cNode = cNode.getParentWithin(rootNode);
        }
        return null;
    }

    public MinetraNode firstMatch() throws XPathException {
        // count restarts so the first match is numbered 1.
        count = 0;
        currentNode = findStartNode();
        short cType;
        while (currentNode != null) {
            cType = currentNode.getNodeType();
            // A filter for type 4 alone still matches only type 4 nodes; only type 3 widens.
            if (type == 3) { // special case to represent text_node OR cdata section
                if (cType == 3 || cType == 4) {
                    ++count;
                    break;
                }
            } else if (cType == type) {
                ++count;
                break;
            }
            currentNode = advanceNode(currentNode);
        }

        return currentNode;
    }

    public MinetraNode nextNode() throws XPathException {
        // Requires a prior firstMatch that returned a node, since advanceNode dereferences its
        // argument.
        currentNode = advanceNode(currentNode);
        short cType;
        while (currentNode != null) {
            cType = currentNode.getNodeType();
            if (type == 3) { // special case to represent text_node OR cdata section
                if (cType == 3 || cType == 4) {
                    ++count;
                    break;
                }
            } else if (cType == type) {
                ++count;
                break;
            }
            currentNode = advanceNode(currentNode);
        }

        return currentNode;
    }

    /**
     * Node types do not depend on name bases, so unlike element matching no ids are re-encoded
     * while scanning.
     */
    public int lastPosition() throws XPathException {
        // return cachedIndex if available
        if (cachedIndex != -1) {
            return cachedIndex;
        }
        // Counted once; later calls return the cached total.
        cachedIndex = 0;
        MinetraNode cNode = findStartNode();
        short cType;
        while (cNode != null) {
            cType = cNode.getNodeType();
            if (type == 3) { // special case to represent text_node OR cdata section
                if (cType == 3 || cType == 4) {
                    ++cachedIndex;
                }
            } else if (cType == type) {
                ++cachedIndex;
            }
            cNode = advanceNode(cNode);
        }
        return cachedIndex;
    }

    /**
     * Pre-order step limited to rootNode; returns null when the tree under rootNode is exhausted.
     */
    private MinetraNode advanceNode(MinetraNode aNode) throws XPathException {
        if (aNode.hasChildNodes()) {
            return (MinetraNode) aNode.getFirstChild();
        } else {
            while (!aNode.equals(rootNode)) {
                if (aNode.getNextSibling() != null) {
                    return (MinetraNode) aNode.getNextSibling();
                }
                aNode = aNode.getParentWithin(rootNode);
            }
            return null;
        }
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        return new FollowingNodeTypeIterator(type);
    }
}
