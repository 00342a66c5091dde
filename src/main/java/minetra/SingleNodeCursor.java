/*
 * Node iterator over a result set of exactly one node: the first match is that node, nextNode
 * always returns null, and the last position is 1.
 */
package minetra;

/**
 * NodeIterator implementation that returns a single node as its result set.
 *
 */
public class SingleNodeCursor extends NodeIteratorBase
{
    private MinetraNode node;

    public SingleNodeCursor(MinetraNode node)
    {
        this.node = node;
    }

    public MinetraNode firstNode() throws XPathException
    {
        return node;
    }

    /**
     * Unlike firstNode, this also sets the position count and current node that the base iterator
     * keeps.
     */
    public MinetraNode firstMatch() throws XPathException
    {
        count = 1;
        currentNode=node;
        return currentNode;
    }

    public MinetraNode nextNode() throws XPathException
    {
        return null;
    }

    public int lastPosition() throws XPathException
    {
        return 1;
    }

    public NodeIteratorBase cloneIterator() throws XPathException
    {
        return new SingleNodeCursor(node);
    }
}
