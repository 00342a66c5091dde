package minetra;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;
import java.util.Vector;

/**
 * This class implements an iterator for the name test axes.
 */
public class PrecedingNameIterator extends NameEntry {

    /** Stores the copy of the document order list of ancestors & node itself. */
    private transient Vector ancestors;

    /** Stores the iterator for the document order list of ancestors. */
    private transient Iterator ancestorIterator;

    /** Stores the next ancestor (or the start node itself) at which the current walk stops. */
    private transient MinetraNode endNode;

    /**
     * Constructor.
     * @param aName The node test name to look for on the iterator.
     * @throws XPathException Base class might throw an exception.
     */
    public PrecedingNameIterator(PrefixedName aName) throws XPathException {
        // The name test is handed to the base class, which is assumed to set up the name ids
        // matched below.
        super(aName);
    }

    /**
     * Get the first node in document order for this step.
     * @return The first node in the axis.
     * @throws XPathException Base class might throw an exception.
     */
    public MinetraNode firstNode() throws XPathException {
        // Only matching elements are ever returned, so the first node of this step is the first
        // match.
        return firstMatch();
    }

    /**
     * Get the first matching node in document order for this step.
     * @return The first node in the axis.
     * @throws XPathException Base class might throw an exception.
     */
    public MinetraNode firstMatch() throws XPathException {
        // starting from the root node gives no results
        if (contextNode.equals(rootNode)) {
            // A root context node has nothing before it in document order, so the walk ends at
            // once.
            currentNode = null;
            return currentNode;
        }

        // we always need to start from the context node
        // but for attributes and other non-tree nodes we start from the node that owns them
        MinetraNode sentinel;
        // Non-tree context kinds are mapped to the tree node the walk starts from; every other
        // node type starts from itself.
        if (contextNode.getNodeType() == 301) {
            sentinel = contextNode.getNodeRef();
        } else if (contextNode.getNodeType() == 302) {
            sentinel = contextNode.getPosition().getNodeRef();
        } else if (contextNode.getNodeType() == 2) {
            sentinel = (MinetraNode) ((AttrImpl) contextNode).getOwnerElement();
        } else if (contextNode.getNodeType() == 202) {
            sentinel = (MinetraNode) contextNode.getParentNode();
        } else {
            sentinel = contextNode;
        }

        // or the root node will also give no results
        if (sentinel.equals(rootNode)) {
            // An owner equal to the root has nothing before it either, so there is nothing to
            // walk.
            currentNode = null;
            return currentNode;
        }

        // initialise the current node with the context node
        currentNode = sentinel;

        // construct a list of ancestor nodes of the context node and itself in document order
        ancestors = new Vector();
        // Inserting at the front reverses the upward walk: for start node c whose chain gives b,
        // then a, the list becomes [a, b, c], outermost first.
        while (currentNode != null) {
            ancestors.insertElementAt(currentNode, 0);
            currentNode = currentNode.getParentWithin(rootNode);
        }

        // initialise our member which counts the matching nodes being visited
        count = 0;

        // get an iterator on the list of ancestors
        ancestorIterator = ancestors.iterator();

        // get the next ancestor
        if (ancestorIterator.hasNext()) {
            // initialize the name pool Ids
            currentNode = (MinetraNode) ancestorIterator.next();
            // Name ids are taken from the outermost node's name base before any element is
            // compared.
            assignNameIds(currentNode.getNameBase());
        }

        // and then start moving from there
        while (ancestorIterator.hasNext()) {
            // we need the next one now so we will know what to stop at
            endNode = (MinetraNode) ancestorIterator.next();

            // move down to the first child
            MinetraNode oldNode = currentNode;
            // Each endNode lies below the node being left, so the first child exists and the walk
            // in document order reaches endNode before running out of nodes.
            currentNode = (MinetraNode) currentNode.getFirstChild();
            // Leaving a library child that does not lock with its parent may enter a different
            // name base, so the ids are looked up again before the next comparison.
            if (currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                assignNameIds(currentNode.getNameBase());
            }

            // unless it's the end node
            while (!endNode.equals(currentNode)) {
                // the next node is not the end sentinel
                if (currentNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                    // see if we're looking at a node that matches our criteria
                    if ((((ElementImpl) currentNode).getLocalNameCode() == nameLocalCode) && (((ElementImpl) currentNode).getNamespaceCode() == nameUriCode)) {
                        // count starts at the total number of matches and drops by one for each
                        // later match, so with 3 matches the nodes carry 3, 2 and 1.
                        count = lastPosition();
                        return currentNode;
                    }
                }

                // move on to next node in document order
                oldNode = currentNode;
                // Ancestors are never tested, because the walk stops on reaching endNode and then
                // descends into it.
                currentNode = getFollowingNode(currentNode);
                if (currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                    assignNameIds(currentNode.getNameBase());
                }
            }

            // or the next ancestor
            currentNode = endNode;
        }

        // return null if no more nodes on this axis from the current node.
        currentNode = null;
        return currentNode;
    }

    /**
     * Get the next node on the axis.
     * @return Next node or null if none.
     * @throws XPathException When base class throws exception.
     */
    public MinetraNode nextNode() throws XPathException {
        // get the next node in document order
        MinetraNode oldNode = currentNode;
        // This relies on firstMatch having set endNode and ancestorIterator, and on currentNode
        // still pointing at the last match.
        currentNode = getFollowingNode(currentNode);
        if (currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
            assignNameIds(currentNode.getNameBase());
        }

        // as long as we have not reached our stop node
        while (!endNode.equals(currentNode)) {
            // the next node is not the end sentinel
            if (currentNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                // see if we're looking at a node that matches our criteria
                if ((((ElementImpl) currentNode).getLocalNameCode() == nameLocalCode) && (((ElementImpl) currentNode).getNamespaceCode() == nameUriCode)) {
                    // we have a node that matches our criteria, so return this (our nextNode)
                    count--;
                    // This keeps count in step with the countdown that firstMatch started from
                    // lastPosition.
                    return currentNode;
                }
            }

            // move on to next node in document order
            oldNode = currentNode;
            currentNode = getFollowingNode(currentNode);
            if (currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                assignNameIds(currentNode.getNameBase());
            }
        }

        // or the next endNode
        oldNode = currentNode;
        // Step onto the ancestor itself without testing it; the ids are refreshed if that step
        // leaves a library child with its own name base.
        currentNode = endNode;
        if (currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
            assignNameIds(currentNode.getNameBase());
        }

        // or the next ancestor
        while (ancestorIterator.hasNext()) {
            // the next ancestor to stop at
            endNode = (MinetraNode) ancestorIterator.next();

            // move down to the first child
            oldNode = currentNode;
            // As in firstMatch, the next ancestor lies below this node, so the descent and walk
            // end on it.
            currentNode = (MinetraNode) currentNode.getFirstChild();
            if (currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                assignNameIds(currentNode.getNameBase());
            }

            // unless it's the end node
            while (!endNode.equals(currentNode)) {
                // the next node is not the end sentinel
                if (currentNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                    // see if we're looking at a node that matches our criteria
                    if ((((ElementImpl) currentNode).getLocalNameCode() == nameLocalCode) && (((ElementImpl) currentNode).getNamespaceCode() == nameUriCode)) {
                        count--;
                        return currentNode;
                    }
                }

                // move on to next node in document order
                oldNode = currentNode;
                currentNode = getFollowingNode(currentNode);
                if (currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                    assignNameIds(currentNode.getNameBase());
                }
            }

            // or the next ancestor
            currentNode = endNode;
        }

        // return null if there are no more nodes on this axis from currentNode
        currentNode = null;
        return currentNode;
    }

    /**
     * @return The number of matching nodes on the axis.
     * @throws XPathException When we have evaluation problems.
     */
    public int lastPosition() throws XPathException {
        // initialize the name pool Ids
        int npfCode = 0, nnsCode = 0;

        // if the cachedIndex has a value it means that we've already looped through this iterator
        // and it can simply return the cached value
        if (cachedIndex != -1) {
            // Any value other than -1 means a full count has already been made for this context.
            return cachedIndex;
        }

        // starting from the root node gives no results
        if (contextNode.equals(rootNode)) {
            // A zero is cached so that later calls return immediately.
            cachedIndex = 0;
            return cachedIndex;
        }

        // we always need to start from the context node
        // but for attributes and other non-tree nodes we start from the node that owns them
        cachedIndex = 0;
        // Start nodes are resolved exactly as in firstMatch, so the count covers the same walk.
        MinetraNode s;
        if (contextNode.getNodeType() == 301) {
            s = contextNode.getNodeRef();
        } else if (contextNode.getNodeType() == 302) {
            s = contextNode.getPosition().getNodeRef();
        } else if (contextNode.getNodeType() == 2) {
            s = (MinetraNode) ((AttrImpl) contextNode).getOwnerElement();
        } else if (contextNode.getNodeType() == 202) {
            s = (MinetraNode) contextNode.getParentNode();
        } else {
            s = contextNode;
        }

        // or the root node will also give no results
        if (s.equals(rootNode)) {
            cachedIndex = 0;
            return cachedIndex;
        }

        // first construct a list of ancestor nodes of the context node and itself in document order
        // and then start moving from there
        MinetraNode cNode = s;

        // construct a list of ancestor nodes of the context node and itself in document order
        Vector ancestorList = new Vector();
        // This list is kept local so that counting does not disturb the ancestors and iterator
        // used by nextNode.
        while (cNode != null) {
            ancestorList.insertElementAt(cNode, 0);
            cNode = cNode.getParentWithin(rootNode);
        }

        // get an iterator on the list of ancestors
        Iterator ancestorIter = ancestorList.iterator();

        // get the next ancestor
        if (ancestorIter.hasNext()) {
            cNode = (MinetraNode) ancestorIter.next();

            // initialize the name pool Ids
            npfCode = cNode.getNameBase().codeFor(name.getLocalName());
            nnsCode = cNode.getNameBase().codeFor(name.getNamespaceUri());
        }

        // and then start moving from there
        while (ancestorIter.hasNext()) {
            // the next ancestor
            MinetraNode cSentinel = (MinetraNode) ancestorIter.next();

            // move down to the first child
            MinetraNode oldNode = cNode;
            // Ids are looked up again wherever the walk crosses into a library child with its own
            // name base, as in the iterating methods.
            cNode = (MinetraNode) cNode.getFirstChild();
            if (cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                // initialize the name pool Ids
                npfCode = cNode.getNameBase().codeFor(name.getLocalName());
                nnsCode = cNode.getNameBase().codeFor(name.getNamespaceUri());
            }

            // unless it's the next ancestor node
            while (!cSentinel.equals(cNode)) {
                // the next node is not the end sentinel
                if (cNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                    // see if we're looking at a node that matches our criteria
                    if ((((ElementImpl) cNode).getLocalNameCode() == npfCode) && (((ElementImpl) cNode).getNamespaceCode() == nnsCode)) {
                        cachedIndex++;
                    }
                }

                // move on to next node in document order
                oldNode = cNode;
                cNode = getFollowingNode(cNode);
                if (cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                    // initialize the name pool Ids
                    npfCode = cNode.getNameBase().codeFor(name.getLocalName());
                    nnsCode = cNode.getNameBase().codeFor(name.getNamespaceUri());
                }
            }

            // or the next ancestor
            oldNode = cNode;
            cNode = cSentinel;
            if (cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                // initialize the name pool Ids
                npfCode = cNode.getNameBase().codeFor(name.getLocalName());
                nnsCode = cNode.getNameBase().codeFor(name.getNamespaceUri());
            }
        }

        // cachedIndex now contains the number of matching nodes on the axis
        return cachedIndex;
    }

    /**
     * Find the node that follows aNode in document order.
     * @param aNode Node used to start the search for a next node.
     * @return node that follows aNode in document order.
     * @throws XPathException When navigating the nodes fails.
     */
    private MinetraNode getFollowingNode(MinetraNode aNode) throws XPathException {
        // This is a pre-order successor: first child, else the next sibling of the nearest node on
        // the way up. It returns null once everything under rootNode is used up, and it never
        // moves past rootNode.
        if (aNode.hasChildNodes()) {
            // return the first child in document order
            return (MinetraNode) aNode.getFirstChild();
        }

        // go find a sibling till there's none left
        while (!aNode.equals(rootNode)) {
            // return the first sibling
            if (aNode.getNextSibling() != null) {
                return (MinetraNode) aNode.getNextSibling();
            }

            // move on to parent and try again
            aNode = aNode.getParentWithin(rootNode);
        }

        // can't find any further nodes
        return null;
    }

    /**
     * @return 'Clone' the iterator
     * @throws XPathException When we have evaluation problems.
     */
    public NodeIteratorBase cloneIterator() throws XPathException {
        // Only the name test is carried over; the context, ancestors and count are rebuilt by the
        // next firstMatch.
        return new PrecedingNameIterator(name);
    }
}
