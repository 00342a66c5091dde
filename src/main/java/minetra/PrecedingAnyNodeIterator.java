/*
 * Enumerates, in document order within rootNode, the nodes that come before the context node and
 * are not its ancestors. firstMatch builds the ancestor chain from the root down, then walks each
 * level from its first child until it meets the next ancestor. nextNode continues that walk using
 * the chain and sentinel held in fields, so firstMatch must run before nextNode. Positions run
 * downward from lastPosition, which counts the same nodes once and caches the total in
 * cachedIndex.
 */
package minetra;

import java.util.Iterator;
import java.util.Vector;

public class PrecedingAnyNodeIterator extends NodeIteratorBase
{

    /**
     * The ancestor being walked towards. Reaching it ends the current level.
     */
    private transient MinetraNode sentinel;
    /**
     * Ancestors of the resolved context node, root first. The iterator over them is shared between
     * firstMatch and nextNode to descend one level at a time.
     */
    private transient Vector ancestors;
    private transient Iterator ancestorIterator;

    public PrecedingAnyNodeIterator()
        throws XPathException
    {
    }

    public MinetraNode firstNode()
        throws XPathException
    {
        return firstMatch();
    }

    public MinetraNode firstMatch()
        throws XPathException
    {
        if(contextNode.equals(rootNode))
        {
            currentNode = null;
            return currentNode;
        }
        MinetraNode n;
        // Resolves the context to a tree node. Types 301 and 302 go through a node reference, an
        // attribute (type 2) goes to its owner element, and type 202 goes to its parent; any other
        // node is used as is.
        if(contextNode.getNodeType() == 301)
        {
            n = contextNode.getNodeRef();
        } else
        {
            if(contextNode.getNodeType() == 302)
                n = contextNode.getPosition().getNodeRef();
            else
            if(contextNode.getNodeType() == 2)
                n = ((AttrImpl)contextNode).getOwnerNode();
            else
            if(contextNode.getNodeType() == 202)
                n = (MinetraNode)contextNode.getParentNode();
            else
                n = contextNode;
        }
        if(n.equals(rootNode))
        {
            currentNode = null;
            return currentNode;
        }
        currentNode = n;
        // ancestor chain up to the root, outermost first
        ancestors = new Vector();
        for(; currentNode != null; currentNode = currentNode.getParentWithin(rootNode))
            ancestors.insertElementAt(currentNode, 0);

        // Positions count down from the total, so the first node returned is numbered lastPosition
        // and the last one 1.
        count = 0;
        ancestorIterator = ancestors.iterator();
        if(ancestorIterator.hasNext())
            currentNode = (MinetraNode)ancestorIterator.next();
        while(ancestorIterator.hasNext())
        {
            sentinel = (MinetraNode)ancestorIterator.next();
            // If the first child at this level is already the next ancestor, nothing precedes at
            // this level and the walk descends.
            currentNode = (MinetraNode)currentNode.getFirstChild();
            if(!sentinel.equals(currentNode))
            {
                count = lastPosition();
                return currentNode;
            }
            currentNode = sentinel;
        }
        currentNode = null;
        return currentNode;
    }

    public MinetraNode nextNode()
        throws XPathException
    {
        // Meeting the sentinel ends this level. Everything after it lies inside the ancestor or
        // follows it, so the walk moves on to the next ancestor in the chain.
        currentNode = nextInOrder(currentNode);
        if(!sentinel.equals(currentNode))
        {
            count--;
            return currentNode;
        }
        currentNode = sentinel;
        while(ancestorIterator.hasNext())
        {
            sentinel = (MinetraNode)ancestorIterator.next();
            currentNode = (MinetraNode)currentNode.getFirstChild();
            if(!sentinel.equals(currentNode))
            {
                count--;
                return currentNode;
            }
            currentNode = sentinel;
        }
        currentNode = null;
        return currentNode;
    }

    /**
     * Cached in cachedIndex, where -1 means not yet computed. Take root R with children A (child
     * A1) and B (child n): level R to B counts A and A1 before reaching B, level B to n counts
     * nothing, so the result is 2.
     */
    public int lastPosition()
        throws XPathException
    {
        if(cachedIndex != -1)
            return cachedIndex;
        if(contextNode.equals(rootNode))
        {
            cachedIndex = 0;
            return cachedIndex;
        }
        cachedIndex = 0;
        MinetraNode n;
        if(contextNode.getNodeType() == 301)
        {
            n = contextNode.getNodeRef();
        } else
        {
            if(contextNode.getNodeType() == 302)
                n = contextNode.getPosition().getNodeRef();
            else
            if(contextNode.getNodeType() == 2)
                n = ((AttrImpl)contextNode).getOwnerNode();
            else
            if(contextNode.getNodeType() == 202)
                n = (MinetraNode)contextNode.getParentNode();
            else
                n = contextNode;
        }
        if(n.equals(rootNode))
        {
            cachedIndex = 0;
            return cachedIndex;
        }
        MinetraNode p = n;
        Vector ancestors = new Vector();
        for(; p != null; p = p.getParentWithin(rootNode))
            ancestors.insertElementAt(p, 0);

        Iterator iter = ancestors.iterator();
        if(iter.hasNext())
            p = (MinetraNode)iter.next();
        while(iter.hasNext()) 
        {
            MinetraNode sentinel = (MinetraNode)iter.next();
            // Counts every node met in document order from the level's first child up to, but not
            // including, the next ancestor.
            for(p = (MinetraNode)p.getFirstChild(); !sentinel.equals(p); p = nextInOrder(p))
                cachedIndex++;

            p = sentinel;
        }
        return cachedIndex;
    }

    // first child if any, else the next sibling of the node or of its nearest ancestor below the root
    private MinetraNode nextInOrder(MinetraNode current)
        throws XPathException
    {
        if(current.hasChildNodes())
            return (MinetraNode)current.getFirstChild();
        MinetraNode q;
        // Climbs no higher than rootNode, so null means no further node inside the root.
        for(q = current; !q.equals(rootNode); q = q.getParentWithin(rootNode))
            if(q.getNextSibling() != null)
                return (MinetraNode)q.getNextSibling();

        return null;
    }

    /**
     * Returns a new instance; none of this iterator's fields are passed to it.
     */
    public NodeIteratorBase cloneIterator()
        throws XPathException
    {
        return new PrecedingAnyNodeIterator();
    }
}
