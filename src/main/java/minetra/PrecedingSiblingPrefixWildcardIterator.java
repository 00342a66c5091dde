package minetra;

/**
 * Iterator over the preceding element siblings in one namespace (preceding-sibling::prefix:*).
 */
public class PrecedingSiblingPrefixWildcardIterator extends NameEntry
{
    public PrecedingSiblingPrefixWildcardIterator(PrefixedName name) throws XPathException
    {
        super(name);
    }

    /**
     * Moves to and returns the first node in this iterator
     * 
     * @return the first node
     * @exception XPathException
     */
    public MinetraNode firstNode() throws XPathException
    {
        return firstMatch();
    }

    /**
     * Moves to and returns the first node in this iterator that matches the name of this iterator
     * 
     * @return the first matching node
     * @exception XPathException
     */
    public MinetraNode firstMatch() throws XPathException
    {
        assignNameIds(contextNode.getNameBase());
        count=0;
        // Attributes (type 2) and node types 202, 301 and 302 yield no nodes.
        if ((contextNode.getNodeType()==2)||(contextNode.getNodeType()==202)||
            (contextNode.getNodeType()==301)||(contextNode.getNodeType()==302))

        {
            currentNode=null;
            return currentNode;
        }
        // The root node yields no nodes.
        if (contextNode.equals(rootNode))
            {
              currentNode=null;
              return currentNode;
            }
        // The walk runs along the sibling chain and stops on reaching contextNode, so only nodes
        // before it are returned.
        currentNode = (MinetraNode) contextNode.getParentWithin(rootNode).getFirstChild();
        while ((!contextNode.equals(currentNode))) {
            if ((currentNode.getNodeType() == 1) &&
                ((ElementImpl) currentNode).getNamespaceCode() == nameUriCode) {
                    // count starts at the number of preceding same-name siblings, and nextNode
                    // lowers it by one per match.
                    count=lastPosition();
                return currentNode;
            } else {
                currentNode = (MinetraNode) currentNode.getNextSibling();
            }
        }
        currentNode=null;
        return currentNode;
    }

    /**
     * Moves to and returns the next node in this iterator that matches the name of this
     * iterator. NB Before using nextNode(), you are obliged to call firstNode(), before this
     * works correctly
     * 
     * @return the next node
     * @exception XPathException
     */
    public MinetraNode nextNode() throws XPathException
    {
        // As in firstMatch, reaching contextNode ends the walk and null is returned.
        currentNode = (MinetraNode) currentNode.getNextSibling();
        while (!contextNode.equals(currentNode)) {
            if (currentNode.getNodeType() == 1 &&
                ((ElementImpl) currentNode).getNamespaceCode() == nameUriCode) {
                //keep track of the position in the iterator, so that hasNext() work properly
                count--;
                return currentNode;
            } else {
                currentNode = (MinetraNode) currentNode.getNextSibling();
            }
        }
        //if we end up here there are no more nodes in this iterator
        currentNode = null;
        return currentNode;
    }

    /**
     * Returns the number of preceding siblings of the context node with the same name; the
     * result is cached.
     * 
     * @return The lastPosition value
     * @exception XPathException if something goes wrong
     */
    public int lastPosition() throws XPathException
    {
        // A value other than -1 is returned as is, without counting again.
        if ((cachedIndex!=-1)) return cachedIndex;
        cachedIndex=0;

        // don't count siblings for attributes and the other listed node types
        if (contextNode.getNodeType()==2||(contextNode.getNodeType()==202)||
            (contextNode.getNodeType()==301)||(contextNode.getNodeType()==302))
        {
            return cachedIndex;
        }
        if (contextNode.equals(rootNode))
          return cachedIndex;

        // the local name is looked up as well; only the namespace code is compared
        contextNode.getNameBase().codeFor(name.getLocalName());
        int nnsCode = contextNode.getNameBase().codeFor(name.getNamespaceUri());

        // Counts element siblings before the context node whose namespace code equals the code of
        // the name's namespace URI.
        for (MinetraNode cNode = (MinetraNode) contextNode.getPreviousSibling(); cNode != null; cNode = (MinetraNode) cNode.getPreviousSibling()) {
            if (cNode.getNodeType() == 1 && ((ElementImpl) cNode)
                .getNamespaceCode() == nnsCode) {
                cachedIndex++;
            }
        }

        return cachedIndex;
    }

    public NodeIteratorBase cloneIterator() throws XPathException
    {
        // The clone carries only the name, not the context node or the position.
        return new PrecedingSiblingPrefixWildcardIterator(name);
    }

}
