package minetra;

public class StringValueExpression extends NodeQueryBase
{

    private NodeQueryBase delegate;

    public StringValueExpression(NodeQueryBase arg) throws XPathException
    {
        delegate = arg;
    }


    /**
     * XPath name(): returns the qualified name of a node (MinetraNode.getXPathName). That node is
     * the current node without a delegate, otherwise the first node the delegate yields. Returns ""
     * when there is no node or no name.
     */
    public XPathObject evaluate() throws XPathException
    {
        MinetraNode n;
        if(delegate == null)
            n = currentNode;
        else
        {
            delegate.setContext(context, currentNode, position, nodeSet, rootNode);
            XPathObject xpv = delegate.evaluate();
            NodeIteratorBase ni = xpv.toSequence();
            n = ni.firstNode();
        }
        if(n == null)
            return new XPathString("");
        if(n.getXPathName() == null)
            return new XPathString("");
        else
            return new XPathString(n.getXPathName());
    }

}
