package minetra;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Iterator for PIs.
 * Uses the stripped name from the parameter as the
 * selecting factor. This is implemented by checking all PI targets
 * and comparing them with the stripped parameter.
 */

public class PrecedingPiTargetIterator extends NameEntry {

    /**
     * Contains the nodes that form the path from the boundary down to the
     * context node.
     */
    transient private Vector pathNodes;

    /**
     * Shared walk state between firstMatch and nextNode. nextNode may only be called after
     * firstMatch has returned a node; otherwise pathEnd is not set.
     */
    transient private Iterator pathIterator;

    /**
     * The next node on the path; walking stops when it is reached.
     */
    transient private MinetraNode pathEnd;

    /**
        * Constructor. Use the string as a function parameter to
        * filter PIs based on their target.
        */
    public PrecedingPiTargetIterator(String s) throws XPathException {
        super(s);
    }

    
    /**
     * syntactic sugar to first match.
     * @see #firstMatch()
     */

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }
    
    
    /**
     * generates the first match. In this case, walk the path stuff as usual,
     * then call the nextmatch mechanism in there to get a match. If not,
     * return null.
     */

    public MinetraNode firstMatch() throws XPathException {
        // The walk start depends on the context node's type, and both the context node and its
        // mapped start are checked against the boundary.
        if (contextNode.equals(rootNode)) { //if the context node is the boundary, there are no matches. 
            currentNode = null;
            return currentNode;
        }
        MinetraNode sentinel;
        if (contextNode.getNodeType() == 301) {
            sentinel = contextNode.getNodeRef();
        } else if (contextNode.getNodeType() == 302) {
            sentinel = contextNode.getPosition().getNodeRef();
        } else if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE) {
            sentinel = (MinetraNode) ((AttrImpl) contextNode).getOwnerElement();
        } else if (contextNode.getNodeType() == 202) {
            sentinel = (MinetraNode) contextNode.getParentNode();
        } else 
            sentinel = contextNode;
        if (sentinel.equals(rootNode)) {
            currentNode = null;
            return currentNode;
        }

        currentNode = sentinel;

        //insert all nodes on the axis from 'from' up to the root.
        pathNodes = new Vector();
        // Each node is inserted at index 0 while following getParentWithin(boundary), so the list
        // runs from the last node reached down to sentinel.
        while (currentNode != null) {
            pathNodes.insertElementAt(currentNode, 0);
            currentNode = currentNode.getParentWithin(rootNode);
        }

        count = 0;

        pathIterator = pathNodes.iterator();
        if (pathIterator.hasNext())
            currentNode = (MinetraNode) pathIterator.next();

        // For each consecutive pair on the path, the scan goes in document order from the upper
        // node's first child until the lower node is reached. Nodes on the path itself are never
        // tested.
        while (pathIterator.hasNext()) {
            pathEnd = (MinetraNode) pathIterator.next();
            currentNode = (MinetraNode) currentNode.getFirstChild();
            while (!pathEnd.equals(currentNode)) {
                if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                    if (XPathUtil.stripQuotes(value).equals(((ProcessingInstruction)currentNode).getTarget())) {
                        // Positions count down from the total number of matches. With 3 matches,
                        // the first is position 3 and later calls to nextNode give 2, then 1.
                        count = lastPosition();
                        return currentNode;
                    }
                }
                currentNode = followingNode(currentNode);
            }
            currentNode = pathEnd;
        }
        currentNode = null;
        return currentNode;
    }
    

    /**
     * returns the next matching node: a child,
     * a sibling or a sibling of the parent.
     */

    public MinetraNode nextNode() throws XPathException {
        // Continues the same scan from the node returned last, then moves on to the remaining path
        // pairs.
        currentNode = followingNode(currentNode);
        while (!pathEnd.equals(currentNode)) {
            if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                if (XPathUtil.stripQuotes(value).equals(((ProcessingInstruction)currentNode).getTarget())) {
                    count--;
                    return currentNode;
                }
            }
            currentNode = followingNode(currentNode);
        }
        currentNode = pathEnd;
        while (pathIterator.hasNext()) {
            pathEnd = (MinetraNode) pathIterator.next();
            currentNode = (MinetraNode) currentNode.getFirstChild();
            while (!pathEnd.equals(currentNode)) {
                if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                    if (XPathUtil.stripQuotes(value).equals(((ProcessingInstruction)currentNode).getTarget())) {
                        count--;
                        return currentNode;
                    }
                }
                currentNode = followingNode(currentNode);
            }
            currentNode = pathEnd;
        }

        currentNode = null;
        return currentNode;
    }

    /**
     * overridden method. Counts the matches once and caches the result.
     */
    public int lastPosition() throws XPathException {
        // matchCount of -1 means not yet counted. This walk must match the one in firstMatch and
        // nextNode, or the positions they report will be wrong.
        if (cachedIndex != -1)
            return cachedIndex;

        if (contextNode.equals(rootNode)) {
            cachedIndex = 0;
            return cachedIndex;
        }

        cachedIndex = 0;

        MinetraNode s;
        if (contextNode.getNodeType() == 301) {
            s = contextNode.getNodeRef();
        } else if (contextNode.getNodeType() == 302) {
            s = contextNode.getPosition().getNodeRef();
        } else if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE) {
            s = (MinetraNode) ((AttrImpl) contextNode).getOwnerElement();
        } else if (contextNode.getNodeType() == 202) {
            s = (MinetraNode) contextNode.getParentNode();
        } else 
            s = contextNode;

        if (s.equals(rootNode)) {
            cachedIndex = 0;
            return cachedIndex;
        }

        MinetraNode cNode = s;

        //insert all nodes on the axis from 'from' up to the root.
        Vector path = new Vector();
        while (cNode != null) {
            path.insertElementAt(cNode, 0);
            cNode = cNode.getParentWithin(rootNode);
        }

        Iterator pathIt = path.iterator();

        if (pathIt.hasNext())
            cNode = (MinetraNode) pathIt.next();

        while (pathIt.hasNext()) {
            MinetraNode cSentinel = (MinetraNode) pathIt.next();
            cNode = (MinetraNode) cNode.getFirstChild();
            while (!cSentinel.equals(cNode)) {
                if (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) { 
                    if (XPathUtil.stripQuotes(value).equals(((ProcessingInstruction)cNode).getTarget())) {
                        cachedIndex++;
                    }
                }
                cNode = followingNode(cNode);
            }
            cNode = cSentinel;
        }

        return cachedIndex;
    }


    
    /**
     * find the next node: a child,
     * a sibling or a sibling of the parent.
     */
    private MinetraNode followingNode(MinetraNode aNode) throws XPathException {

        // Document order step: the first child if there is one, else the next sibling of the node
        // or of the nearest node reached through getParentWithin. Returns null once the boundary
        // is reached.
        if (aNode.hasChildNodes())
            return (MinetraNode) aNode.getFirstChild();

        while (!aNode.equals(rootNode)) {
            if (aNode.getNextSibling() != null) {
                return (MinetraNode) aNode.getNextSibling();
            } else {
                aNode = aNode.getParentWithin(rootNode);
            }
        }
        return null;
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        // Only the argument is copied; a clone starts with no walk state.
        return new PrecedingPiTargetIterator(value);
    }
}
