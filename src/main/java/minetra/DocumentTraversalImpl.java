/*
 * Creates DOM traversal objects over stored nodes. Both factory methods reject a null root first,
 * then pass their arguments unchanged to a DomNodeIterator or DomTreeWalker.
 */
package minetra;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.w3c.dom.traversal.TreeWalker;

/**
 * DOM Level 2 Traversal over stored nodes: node iterators and tree walkers rooted at a node.
 */
public class DocumentTraversalImpl implements DocumentTraversal {

    public NodeIterator createNodeIterator(Node root, int whatToShow, NodeFilter filter,
                                           boolean entityReferenceExpansion) throws DOMException {
        checkRoot(root);
        return new DomNodeIterator(root, whatToShow, filter, entityReferenceExpansion);
    }

    public TreeWalker createTreeWalker(Node root, int whatToShow, NodeFilter filter,
                                       boolean entityReferenceExpansion) throws DOMException {
        checkRoot(root);
        return new DomTreeWalker(root, whatToShow, filter, entityReferenceExpansion);
    }

    /**
     * Throws NOT_SUPPORTED_ERR so a null root never reaches the iterator or walker constructors;
     * any non-null node passes this check.
     */
    private static void checkRoot(Node root) {
        if (root == null) {
            throw new MinetraDomException(DOMException.NOT_SUPPORTED_ERR, "the root of a traversal must not be null");
        }
    }
}
