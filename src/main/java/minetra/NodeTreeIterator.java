package minetra;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import org.w3c.dom.Node;

/**
 * NodeTreeIterator searches the descendants of the context node for nodes (elements)
 * with the given name.
 * When the iteration passes a library child that does not lock with its parent,
 * the name base of the next node is locked.
 */
public class NodeTreeIterator extends NameEntry
{
    public NodeTreeIterator(PrefixedName name) throws XPathException
    {
        super(name);
    }

    /**
     * Get the first node and lock
     */
    public MinetraNode firstNode() throws XPathException
    {
        return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException
    {
        count = 0;
        // Iteration starts at the successor of the context node, so the context node itself is
        // never returned.
        currentNode = successor(contextNode);
        if (currentNode !=null)
        {
            // The first node's name base is locked up front. After that, a name base is locked
            // only when the walk leaves a library child that does not lock with its parent.
            assignNameIds(currentNode.getNameBase());
        }
        while (currentNode != null)
        {
            // Matches elements by their namespace code.
            if (currentNode.getNodeType() == Node.ELEMENT_NODE
                    && ((ElementImpl) currentNode).getNamespaceCode()
                    == nameUriCode)
            {
                count++;
                break;
            }
            MinetraNode oldNode = currentNode;
            currentNode = successor(currentNode);
            if (currentNode != null && oldNode instanceof MinetraLibraryChildIf
                    && !((MinetraLibraryChildIf) oldNode).locksWithParent())
            {
                assignNameIds(currentNode.getNameBase());
            }
        }
        return currentNode;
    }

    /**
     * Get the next node and lock
     */
    public MinetraNode nextNode() throws XPathException
    {
        MinetraNode oldNode = currentNode;
        // Resumes from the last match. The loop below mirrors firstMatch, including its locking
        // rule.
        currentNode = successor(currentNode);

        //lock the name base of the next node
        if (currentNode != null  && oldNode instanceof MinetraLibraryChildIf
                && !((MinetraLibraryChildIf) oldNode).locksWithParent())
        {
            assignNameIds(currentNode.getNameBase());
        }

        while (currentNode != null)
        {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE
                && ((ElementImpl) currentNode).getNamespaceCode()
                == nameUriCode)
            {
                count++;
                break;
            }
            oldNode = currentNode;
            currentNode = successor(currentNode);
            if (currentNode != null && oldNode instanceof MinetraLibraryChildIf
                    && !((MinetraLibraryChildIf) oldNode).locksWithParent())
            {
                assignNameIds(currentNode.getNameBase());
            }
        }
        return currentNode;
    }


    /**
     * Get the last index position of the iterated nodes.
     */
    public int lastPosition() throws XPathException
    {
        // -1 means not yet computed. The count is cached after the first full walk.
        if (cachedIndex != -1)
        {
            return cachedIndex;
        }
        int npfCode = 0;
        int nnsCode = 0;
        cachedIndex = 0;
        MinetraNode cNode = successor(contextNode);
        if (cNode != null)
        {
            npfCode = cNode.getNameBase().codeFor(name.getLocalName());
            nnsCode = cNode.getNameBase().codeFor(name.getNamespaceUri());
        }
        while (cNode != null)
        {
            if (cNode.getNodeType() == Node.ELEMENT_NODE
                && ((ElementImpl) cNode).getNamespaceCode() == nnsCode)
            {
                cachedIndex++;
            }
            MinetraNode oldNode = cNode;
            cNode = successor(cNode);

            //recompute the codes in the name base of the next node
            if (cNode != null && oldNode instanceof MinetraLibraryChildIf
                    && !((MinetraLibraryChildIf) oldNode).locksWithParent())
            {
                npfCode
                    = cNode.getNameBase().codeFor(name.getLocalName());
                nnsCode
                    = cNode.getNameBase().codeFor(name.getNamespaceUri());
            }
        }
        return cachedIndex;
    }

    private MinetraNode successor(MinetraNode aNode) throws XPathException
    {
        // Pre-order step: take the first child if there is one. Otherwise take the next sibling,
        // stepping on via getParentWithin(rootNode), and return null once the context node is
        // reached.
        if (aNode.hasChildNodes())
        {
            return (MinetraNode) aNode.getFirstChild();
        }
        while (!aNode.equals(contextNode))
        {
            if (aNode.getNextSibling() != null)
            {
                return (MinetraNode) aNode.getNextSibling();
            }
            aNode = aNode.getParentWithin(rootNode);
        }
        return null;
    }

    public NodeIteratorBase cloneIterator() throws XPathException
    {
        // The clone gets only the name. No position, count or cached index is copied.
        return new NodeTreeIterator(name);
    }
}
