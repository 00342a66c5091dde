/*
 * Finds the ancestors of the context node that are processing instructions whose target equals
 * this entry's name value with its quotes stripped. firstNode and firstMatch walk outward with
 * getParentWithin(rootNode) and gather every match into a vector, nearest first. They then open an
 * iterator over it, and nextNode advances that iterator, so firstMatch must run before nextNode.
 * lastPosition repeats the same walk without building a list and caches the total.
 */
package minetra;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.ProcessingInstruction;

public class AncestorPiTargetIterator extends NameEntry {

    /**
     * Filled afresh by each firstMatch call. matchIterator walks it, and nextNode depends on both
     * being set.
     */
    private transient Vector matchingNodes;
    private transient Iterator matchIterator;

    public AncestorPiTargetIterator(String value) throws XPathException {
        super(value);
    }

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    /**
     * Collects, in getParentWithin order up to rootNode, every processing instruction whose target
     * equals the unquoted name, then moves to the first match. For context types 301 and 302 the
     * referenced node itself is tested first. Otherwise the walk starts after the context node.
     */
    public MinetraNode firstMatch() throws XPathException {
        matchingNodes = new Vector();
        MinetraNode cNode = null;
        if(contextNode.getNodeType() == 301) {
            cNode = contextNode.getNodeRef();
        } else if(contextNode.getNodeType() == 302) {
            cNode = contextNode.getPosition().getNodeRef();
        } else {
            cNode = contextNode.getParentWithin(rootNode);
        }
        while(cNode != null) {
            if(cNode.getNodeType() == 7 && XPathUtil.stripQuotes(value).equals(((ProcessingInstruction) cNode).getTarget())) {
                matchingNodes.add(cNode);
            }
            cNode = cNode.getParentWithin(rootNode);
        }
        // When there is a match, count starts at the total number of matches and drops by one on
        // each successful nextNode. It stays 0 when nothing matches.
        count = 0;
        matchIterator = matchingNodes.iterator();
        currentNode = null;
        if(matchIterator.hasNext()) {
            currentNode = (MinetraNode) matchIterator.next();
        }
        if(currentNode != null) {
            count = matchingNodes.size();
        }
        return currentNode;
    }

    /**
     * Returns null once the matches run out. It also sets currentNode to null, so the iterator's
     * position reads as finished.
     */
    public MinetraNode nextNode() throws XPathException {
        if(matchIterator.hasNext()) {
            currentNode = (MinetraNode) matchIterator.next();
            --count;
            return currentNode;
        }
        currentNode = null;
        return currentNode;
    }

    /**
     * When cachedIndex is anything but -1, that value is returned without walking again. Otherwise
     * the walk counts matches with the same starting rule and test as firstMatch, then stores the
     * count.
     */
    public int lastPosition() throws XPathException {
        if(cachedIndex != -1) {
            return cachedIndex;
        }
        cachedIndex = 0;
        MinetraNode cNode = null;
        if(contextNode.getNodeType() == 301) {
            cNode = contextNode.getNodeRef();
        } else if(contextNode.getNodeType() == 302) {
            cNode = contextNode.getPosition().getNodeRef();
        } else {
            cNode = contextNode.getParentWithin(rootNode);
        }
        while(cNode != null) {
            if(cNode.getNodeType() == 7 && XPathUtil.stripQuotes(value).equals(((ProcessingInstruction) cNode).getTarget())) {
                ++cachedIndex;
            }
            cNode = cNode.getParentWithin(rootNode);
        }
        return cachedIndex;
    }

    /**
     * The clone is built from the name value alone, so it starts with no matches collected and no
     * cached count.
     */
    public NodeIteratorBase cloneIterator() throws XPathException {
        return new AncestorPiTargetIterator(value);
    }
}
