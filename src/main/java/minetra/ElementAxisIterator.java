/*
 * Walks the subtree below contextNode depth first, in document order, and yields only nodes of
 * type 1; contextNode itself is never returned. firstMatch restarts the walk and resets count, and
 * nextNode resumes from currentNode; both increment count on each match. lastPosition makes its
 * own full walk and stores the total in cachedIndex.
 */
package minetra;

public class ElementAxisIterator extends NodeIteratorBase
{
    public ElementAxisIterator() throws XPathException
    {
    }

    public MinetraNode firstNode() throws XPathException
    {
        return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException
    {
        count = 0;
        currentNode = nextInSubtree(contextNode); // don't match on context node 
        while (currentNode != null) {
            // 1: element node
            if (currentNode.getNodeType() == 1) {
                count++;
                break;
            }
            currentNode = nextInSubtree(currentNode);
        }

        return currentNode;
    }

    /**
     * Resumes from currentNode, so it relies on a prior firstMatch or nextNode having set it.
     */
    public MinetraNode nextNode() throws XPathException
    {
        currentNode = nextInSubtree(currentNode);
        while (currentNode != null) {
            if (currentNode.getNodeType() == 1) {
                count++;
                break;
            }
            currentNode = nextInSubtree(currentNode);
        }

        return currentNode;
    }

    public int lastPosition() throws XPathException
    {
        // -1 means not yet counted; otherwise the stored total is returned without walking again.
        if (cachedIndex != -1)
            return cachedIndex;
        cachedIndex = 0;
        MinetraNode node = nextInSubtree(contextNode);
        while (node != null) {
            if (node.getNodeType() == 1)
                cachedIndex++;
            node = nextInSubtree(node);
        }
        return cachedIndex;
    }

    private MinetraNode nextInSubtree(MinetraNode aNode) throws XPathException
    {
        // depth first
        // searching next node to the contextNode

        if (aNode.hasChildNodes())
            return (MinetraNode) aNode.getFirstChild();

        // Climbs until an ancestor has a next sibling. Reaching contextNode ends the walk, so
        // nothing outside its subtree is visited. Example: context C with leaf children A and B
        // gives B after A, then null after B.
        while (!aNode.equals(contextNode)) {
            if (aNode.getNextSibling() != null)
                return (MinetraNode) aNode.getNextSibling();

            aNode = aNode.getParentWithin(rootNode);
        }

        return null;
    }

    public NodeIteratorBase cloneIterator() throws XPathException
    {
        // The clone is built with the no-argument constructor, and no fields are set here.
        return new ElementAxisIterator();
    }

}
