package minetra;

import java.util.Iterator;
import java.util.Vector;

/** Iterates over the nodes that are found on the Namespace Axis,
 *  as defined by XPath.
 */
public class NamespaceAnyNodeIterator extends NodeIteratorBase {

    /**
     * Both fields are set by firstMatch, so nextNode must not be called before it.
     */
    private transient Vector namespaceNodes;
    private transient Iterator nodeIterator;


    public NamespaceAnyNodeIterator()
            throws XPathException {
    }

    /** Tests if the list contains a namespace node with the same name
     *  as the given node.
     */
    private boolean containsName(NamespaceNode testNode, Vector list)
            throws XPathException {
        // Two null names count as equal, so at most one unnamed declaration is kept.
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            NamespaceNode node = (NamespaceNode) iter.next();
            if (node.getNodeName() != null) {
                if (node.getNodeName().equals(testNode.getNodeName()))
                    return true;
            } else if (testNode.getNodeName() == null)
                return true;
        }

        return false;
    }

    /** Collects all the namespace nodes satisfying the Namespace Axis
     *  for the current context node. The Vector returned holds only the
     *  first occurrence of each namespace name.
     */
    private Vector collectNamespaceNodes()
            throws XPathException {
        Vector newList = new Vector();
        Vector allNamespaceNodes = new Vector();
        MinetraNode node = null;


        // For node types 301 and 302 the walk starts at the node they refer to, not at the context
        // node itself.
        if (contextNode.getNodeType() == 301)
// Start from the node the context node refers to.
        {
            node = contextNode.getNodeRef();
        } else if (contextNode.getNodeType() == 302) {
            node = contextNode.getPosition().getNodeRef();
        } else
            node = contextNode;
// Collect all relevant namespace declarations up to the document.
        while (node.getNodeType() != 9) {
            if (node.getNodeType() == 1) {
                for (Iterator iter = ((ElementImpl) node).getNamespaceNodes(); iter.hasNext();) {
                    MinetraNode n = (MinetraNode) iter.next();
                    allNamespaceNodes.add(n); // nearest first: its declaration of a prefix wins
                }
            }
            node = node.getNavigationParent();
        }

// Filter out, so that only one declaration of a namespace with a
// given name occurs in the result set.
        for (Iterator iter2 = allNamespaceNodes.iterator(); iter2.hasNext();) {
            node = (MinetraNode) iter2.next();
            if (!containsName((NamespaceNode) node, newList))
                newList.add(node);
        }

        return newList;
    }

    public MinetraNode firstNode()
            throws XPathException {
        return firstMatch();
    }

    public MinetraNode firstMatch()
            throws XPathException {
        // The count is reset and the list collected again, so each call reflects the current
        // context node.
        count = 0;
        namespaceNodes = collectNamespaceNodes();

        nodeIterator = namespaceNodes.iterator();

        if (nodeIterator.hasNext()) {
            currentNode = (MinetraNode) nodeIterator.next();
            count++;
            return currentNode;
        } else {
            currentNode = null;
            return currentNode;
        }

    }

    public MinetraNode nextNode()
            throws XPathException {
        if (nodeIterator.hasNext()) {
            currentNode = (MinetraNode) nodeIterator.next();
            count++;
            return currentNode;
        } else {
            currentNode = null;
            return currentNode;
        }
    }

    public int lastPosition() throws XPathException {
        // The size is collected on first request and reused afterwards; firstMatch does not clear
        // cachedIndex.
        if (cachedIndex != -1) {
            return cachedIndex;
        } else {
            Vector uList = collectNamespaceNodes();
            cachedIndex = uList.size();
            return cachedIndex;
        }
    }

    public NodeIteratorBase cloneIterator()
            throws XPathException {
        return new NamespaceAnyNodeIterator();
    }
}
