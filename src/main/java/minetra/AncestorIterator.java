/*
 * Iterates the element ancestors of contextNode that lie within rootNode, outermost first.
 * firstMatch builds the whole list in one upward walk, and nextNode then hands out its entries
 * through a shared Iterator. For that reason firstMatch or firstNode must run before nextNode.
 * lastPosition counts the same ancestors in a separate walk and caches the total in cachedIndex.
 */
package minetra;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

public class AncestorIterator extends NodeIteratorBase {

    /**
     * Rebuilt by each firstMatch call; ancestorIterator walks over this list.
     */
    private transient Vector ancestors;

    private transient Iterator ancestorIterator;

    public AncestorIterator() throws XPathException {
    }

    @Override
    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    /**
     * Collects the element nodes reached by repeated getParentWithin(rootNode). Each is inserted
     * at the front, so the last one reached comes first. A point (301) starts at its container,
     * type 302 starts at its position's container, and any other node starts at its next node.
     */
    public MinetraNode firstMatch() throws XPathException {
    	ancestors = new Vector();
    	MinetraNode cNode = null;

		if (contextNode.getNodeType() == 301) {
				cNode = contextNode.getNodeRef();
		} else if (contextNode.getNodeType() == 302) {
			cNode = contextNode.getPosition().getNodeRef();
		} else {
			// Any other node starts from its parent within rootNode, so the context node itself is
			// never in the list.
			cNode = contextNode.getParentWithin(rootNode);
		}
		while (cNode!= null) {
			// Non-element nodes on the path are left out of the list, but the walk still climbs
			// through them.
			if (cNode.getNodeType() == Node.ELEMENT_NODE)
				ancestors.insertElementAt(cNode, 0);
			cNode = cNode.getParentWithin(rootNode);
		}

        count = 0;
        ancestorIterator = ancestors.iterator();
        currentNode = null;

        if (ancestorIterator.hasNext()) {
            currentNode = (MinetraNode) ancestorIterator.next();
        }

        // count starts at the number of ancestors and nextNode lowers it by one per step. For
        // example, with three ancestors count is 3 at the first node and 2 at the second. With no
        // ancestors it stays 0.
        if (currentNode != null)
            count = ancestors.size();

        return currentNode;

    }

    public MinetraNode nextNode() throws XPathException {
        if (ancestorIterator.hasNext()) {
            currentNode = (MinetraNode) ancestorIterator.next();
            count--;
            return currentNode;
        } else {
            currentNode = null;
            return currentNode;
        }
    }

    public int lastPosition() throws XPathException {
            if (cachedIndex != -1)
            return cachedIndex;

        // Uses the same start rules and element filter as firstMatch, so the total matches the
        // size of the list that firstMatch builds. Later calls return the cached total while
        // cachedIndex is not -1.
        cachedIndex = 0;
        MinetraNode cNode=null;
        if(contextNode.getNodeType()==301) {
        	 cNode=contextNode.getNodeRef();
        }
        else if (contextNode.getNodeType() ==302) {
			cNode=contextNode.getPosition().getNodeRef();
		}
        else {
        	cNode=contextNode.getParentWithin(rootNode);
        }
        while(cNode!=null) {
        	if(cNode.getNodeType()==Node.ELEMENT_NODE)
        		cachedIndex++;
        	cNode=cNode.getParentWithin(rootNode);
        }

        return cachedIndex;
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        return new AncestorIterator();
    }

}
