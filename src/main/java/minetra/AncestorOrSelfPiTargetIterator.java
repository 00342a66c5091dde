/*
 * Finds the processing instructions on the ancestor-or-self axis of the context node whose target
 * equals the quote-stripped name value. firstMatch walks from the context node up to the root and
 * buffers the matches outermost first, and nextNode then steps through that buffer, so firstMatch
 * must run before nextNode. lastPosition repeats the same walk only to count the matches, and
 * caches the count in cachedIndex.
 */
package minetra;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.ProcessingInstruction;

public class AncestorOrSelfPiTargetIterator extends NameEntry {

    // matching nodes, stored in reverse order of traversal
    private transient Vector matches;
    private transient Iterator matchIterator;

    public AncestorOrSelfPiTargetIterator(String target) throws XPathException {
        super(target);
    }

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException {
        matches = new Vector();
        MinetraNode cNode = null;
        // A context node of type 301 or 302 is first replaced by the node that getNodeRef gives,
        // reached through getPosition for 302; any other node is tested itself, which is what puts
        // self on the axis.
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getNodeRef();
        } else if (contextNode.getNodeType() == 302) {
            cNode = (contextNode.getPosition()).getNodeRef();
        } else {
            cNode = contextNode;
        }

        while(cNode != null) {
            if (cNode.getNodeType() == 7 &&
                    XPathUtil.stripQuotes(value).equals(
                        ((ProcessingInstruction)cNode).getTarget())) {
                // Inserting at index 0 puts the topmost match first, so if matches are found at
                // self and at the grandparent, the grandparent is returned first.
                matches.insertElementAt(cNode, 0);
            }

            cNode = cNode.getParentWithin(rootNode);
        }

        count = 0;
        matchIterator = matches.iterator();
        currentNode = null;
        if (matchIterator.hasNext()) {
            currentNode = (MinetraNode) matchIterator.next();
        }

        if (currentNode != null) {
            // count starts at the number of matches and drops by one on each nextNode, so with
            // three matches it reads 3, then 2, then 1.
            count = matches.size();
        }

        return currentNode;
    }

    public MinetraNode nextNode() throws XPathException {
        if (matchIterator.hasNext()) {
            currentNode = (MinetraNode) matchIterator.next();
            --count;
        } else {
            currentNode = null;
        }

        return currentNode;
    }

    public int lastPosition() throws XPathException {
        // return cachedIndex if available
        if (cachedIndex != -1) {
            return cachedIndex;
        }

        cachedIndex = 0;        

        MinetraNode cNode = null;
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getNodeRef();
        } else if (contextNode.getNodeType() == 302) {
            cNode = (contextNode.getPosition()).getNodeRef();
        } else {
            cNode = contextNode;
        }

        while(cNode != null) {
            if (cNode.getNodeType() == 7 &&
                    XPathUtil.stripQuotes(value).equals(
                        ((ProcessingInstruction)cNode).getTarget())) {
                ++cachedIndex;
            }

            cNode = cNode.getParentWithin(rootNode);
        }

        return cachedIndex;
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        return new AncestorOrSelfPiTargetIterator(value);
    }
}
