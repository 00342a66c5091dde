package minetra;

public class FloorFunction extends NodeQueryBase
{
    private NodeQueryBase inner;

    public FloorFunction(NodeQueryBase arg) throws XPathException
    {
        inner= arg;
    }

    /**
     * preform the function work. This assumes that the context has
     * been properly
     * set up for the function to be evaluated.
     *
     * @return an XPathValue representing the result of evaluating the
     *         expression.
     * @exception XPathException if evaluating the argument fails.
     */
    public XPathObject evaluate() throws XPathException
    {
        // The argument is evaluated under this function's own context, node, position, node set
        // and root.
        inner.setContext(context, currentNode, position, nodeSet, rootNode);
        XPathObject result= inner.evaluate();
        // Rounds toward negative infinity, so -1.5 gives -2. NaN and infinities pass through
        // unchanged.
        return new NumberValue(Math.floor(result.toNumber()));
    }
}
