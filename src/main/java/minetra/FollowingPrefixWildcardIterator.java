package minetra;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

/**
 * Iterates over the elements with a matching name, starting at the first
 * node after the context node's subtree.
 */
public class FollowingPrefixWildcardIterator extends NameEntry {

    public FollowingPrefixWildcardIterator(PrefixedName name) throws XPathException {
        super(name);
    }

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    /**
     * Returns the node after the context node's subtree, or null when the context is rootNode or
     * nothing follows it before rootNode.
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
            // Type 202 starts from its parent, so the search begins after the parent's subtree.
            cNode = (MinetraNode)cNode.getParentNode();
        }
        // context node should not be a descendant of cNode, therefor the first
        // node after basenode which has a nextsibling is the first node.
        while (!cNode.equals(rootNode)) {
            if (cNode.getNextSibling() != null) {
                return (MinetraNode) cNode.getNextSibling();
            }
            // The walk stops at rootNode, so matches never come from outside the tree under it.
            cNode = cNode.getParentWithin(rootNode);
        }
        return null;
    }

    public MinetraNode firstMatch() throws XPathException {
        // Resetting count makes a repeated firstMatch number the first match as 1 again.
        count = 0;
        currentNode = findStartNode();
        if (currentNode != null){
            // Name ids are only valid for one name base, so they are encoded from the start node's
            // name base before any comparison.
            assignNameIds(currentNode.getNameBase());
        }

        while (currentNode != null) {
            if (currentNode.getNodeType() == 1) { // element
                // nameUriCode must come from the name base of the node being tested; the remapping
                // below keeps it so.
                if (((ElementImpl)currentNode).getNamespaceCode() == nameUriCode) {
                    ++count;
                    break;
                }
            }
            MinetraNode oldNode = currentNode;
            currentNode = advanceNode(currentNode);
            // UPDATE mappings of name ids if necessary.
            if (currentNode != null && oldNode instanceof MinetraLibraryChildIf &&
                    !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                assignNameIds(currentNode.getNameBase());
            }
        }

        return currentNode;
    }

    /**
     * Requires an earlier firstMatch that returned a node, because advanceNode dereferences
     * currentNode.
     */
    public MinetraNode nextNode() throws XPathException {
        MinetraNode oldNode = currentNode;
        currentNode = advanceNode(currentNode);
        // UPDATE mappings of name ids if necessary.
        if (currentNode != null && oldNode instanceof MinetraLibraryChildIf &&
                !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
            assignNameIds(currentNode.getNameBase());
        }
        while (currentNode != null) {
            if (currentNode.getNodeType() == 1) { // element
                if (((ElementImpl)currentNode).getNamespaceCode() == nameUriCode) {
                    ++count;
                    break;
                }
            }
            oldNode = currentNode;
            currentNode = advanceNode(currentNode);
            // UPDATE mappings of name ids if necessary.
            if (currentNode != null && oldNode instanceof MinetraLibraryChildIf &&
                    !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                assignNameIds(currentNode.getNameBase());
            }
        }

        return currentNode;
    }

    public int lastPosition() throws XPathException {
        // return cachedIndex if available
        if (cachedIndex != -1) {
            return cachedIndex;
        }
        // A value of -1 means not yet counted; once set, this method returns it unchanged.
        cachedIndex = 0;
        MinetraNode cNode = findStartNode();
        int npfCode = 0;
        int nnsCode = 0;
        if (cNode != null) {
            npfCode = cNode.getNameBase().codeFor(name.getLocalName());
            nnsCode = cNode.getNameBase().codeFor(name.getNamespaceUri());
        }
        while (cNode != null) {
            if (cNode.getNodeType() == 1) { // element
                if (((ElementImpl)cNode).getNamespaceCode() == nnsCode) {
                    ++cachedIndex;
                }
            }
            MinetraNode oldNode = cNode;
            cNode = advanceNode(cNode);
            // UPDATE mappings of name ids if necessary.
            if (cNode != null && oldNode instanceof MinetraLibraryChildIf &&
                    !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                npfCode = cNode.getNameBase().codeFor(name.getLocalName());
                nnsCode = cNode.getNameBase().codeFor(name.getNamespaceUri());
            }
        }
        return cachedIndex;
    }

    /**
     * One pre-order step: the first child, else the next sibling of the nearest ancestor that has
     * one, else null on reaching rootNode.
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
        // The clone gets only the name and starts without any iteration state or cached count.
        return new FollowingPrefixWildcardIterator(name);
    }
}
