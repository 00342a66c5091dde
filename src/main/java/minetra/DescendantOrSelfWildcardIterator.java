/*
 * Walks the subtree under the context node in document order, the context node included, and
 * yields only nodes whose type code is 1. firstMatch restarts the walk at the context node and
 * nextNode resumes from currentNode. Both step with advance, which never climbs above the context
 * node, and count records how many matches have been returned. lastPosition counts all matches in
 * a separate walk and caches the total in cachedIndex.
 */
package minetra;

public class DescendantOrSelfWildcardIterator extends NodeIteratorBase
{
    public DescendantOrSelfWildcardIterator() throws XPathException
    {
    }

    public MinetraNode firstNode() throws XPathException
    {
        return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException
    {
        // Resetting count and currentNode makes every call to firstMatch start the walk over.
        count = 0;
        currentNode = contextNode;
        while (currentNode != null)
        {
            if (currentNode.getNodeType() == 1)
            {
                count++;
                break;
            }
            currentNode = advance(currentNode);
        }
        return currentNode;
    }

    public MinetraNode nextNode() throws XPathException
    {
        currentNode = advance(currentNode);
        while (currentNode != null)
        {
            if (currentNode.getNodeType() == 1)
            {
                count++;
                break;
            }
            currentNode = advance(currentNode);
        }
        return currentNode;
    }

    public int lastPosition() throws XPathException
    {
        // A cachedIndex of -1 means not yet counted. The count walks its own variable from
        // contextNode, so currentNode and the iteration position are left alone.
        if (cachedIndex != -1)
            return cachedIndex;

        cachedIndex = 0;
        for (MinetraNode cNode = contextNode; cNode != null; cNode = advance(cNode))
        {
            if (cNode.getNodeType() == 1)
                cachedIndex++;
        }
        return cachedIndex;
    }

    /**
     * Returns the first child if any, else the next sibling of the node or of
     * its closest ancestor below the context node, else null.
     */
     private MinetraNode advance( MinetraNode aNode ) throws XPathException
     {
         if (aNode.hasChildNodes())
             return (MinetraNode) aNode.getFirstChild();

         // we should not go above the context node
         while (!aNode.equals(contextNode))
         {
             if (aNode.getNextSibling() != null)
             {
                 return (MinetraNode) aNode.getNextSibling();
             }
             // Climbing to the parent repeats the sibling test one level up. Reaching the context
             // node ends the walk with null.
             aNode = aNode.getParentWithin(rootNode);
         }
         return null;
     }

    public NodeIteratorBase cloneIterator() throws XPathException
    {
        // Nothing is copied from this iterator into the clone.
        return new DescendantOrSelfWildcardIterator();
    }
}
