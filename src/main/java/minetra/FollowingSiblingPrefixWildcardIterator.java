package minetra;

import org.w3c.dom.Node;

/** The FollowingSiblingPrefixWildcardIterator class is used for iteration over the following
    element siblings of a node in one namespace (following-sibling::prefix:*).
 */
public class FollowingSiblingPrefixWildcardIterator extends NameEntry
{
    /**
        Creates an instance of this FollowingSiblingPrefixWildcardIterator.

        @param name the name to match the sibling element nodes against
     */
    public FollowingSiblingPrefixWildcardIterator(PrefixedName name) throws XPathException
    {
        super(name);
    }


    /**
       Returns the first sibling node with the prescribed name.

       @return first matching sibling node, or null if there is none
     */
    public MinetraNode firstNode() throws XPathException
    {
        return firstMatch();
    }


    /**
       Returns the first sibling node with the prescribed name and
       resets the position.

       @return first matching sibling node, or null if there is none
     */
    public MinetraNode firstMatch() throws XPathException
    {
        assignNameIds(contextNode.getNameBase());
        count = 0;                                // reset local variables
        // Nodes of type ATTRIBUTE_NODE and of type 202 yield no siblings.
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE ||
            contextNode.getNodeType() == 202) {
            // attributes have no siblings
            currentNode = null;
            return currentNode;
        } else if (contextNode.equals(rootNode)) {
            // the root node can't have any siblings within the current tree
            currentNode = null;
            return currentNode;
        }

        // Find the first sibling node with matching name
        currentNode = (MinetraNode)contextNode.getNextSibling();

        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE &&
                ((ElementImpl) currentNode).getNamespaceCode() == nameUriCode)
            {
                // current sibling matches
                count++;
                break;
            }
            currentNode = (MinetraNode)currentNode.getNextSibling();
        }
        return currentNode;
    }


    /** Move to the next matching sibling, and update current node and
        position.

       @return next matching sibling node, or null if there is none
     */
    public MinetraNode nextNode() throws XPathException
    {
        // Find next sibling node with matching name
        currentNode = (MinetraNode)currentNode.getNextSibling();

        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE &&
                ((ElementImpl) currentNode).getNamespaceCode() == nameUriCode)
            {
                // current sibling matches
                count++;
                break;
            }
            currentNode = (MinetraNode)currentNode.getNextSibling();
        }
        return currentNode;
    }


    /**
     * Return the count of matching sibling nodes; the result is cached.
     * @return count of matching sibling nodes
     */
    public int lastPosition() throws XPathException
    {
        // -1 means not computed yet. Once computed, the count is reused, so later sibling changes
        // are not reflected.
        if (cachedIndex != -1) return cachedIndex;
        cachedIndex = 0;
        MinetraNode cNode = null;
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE ||
            contextNode.getNodeType() == 202) {
            return cachedIndex;

        } else if (contextNode.equals(rootNode)) {
            // the root node can't have any siblings within the current tree
            return cachedIndex;

        } else {
            contextNode.getNameBase().codeFor(name.getLocalName());

            int nnsCode = contextNode.getNameBase().codeFor(name.getNamespaceUri());
            cNode = (MinetraNode)contextNode.getNextSibling();
            while (cNode != null) {
                if (cNode.getNodeType() == Node.ELEMENT_NODE &&
                    ((ElementImpl) cNode).getNamespaceCode() == nnsCode) {
                    // count for matching sibling
                    cachedIndex++;
                }
                cNode = (MinetraNode)cNode.getNextSibling();
            }
        }
        return cachedIndex;
    }

    /**
     * Create a new iterator for the same name.
     */
    public NodeIteratorBase cloneIterator() throws XPathException
    {
        // The clone shares only the name and starts with no position.
        return new FollowingSiblingPrefixWildcardIterator(name);
    }
}
