package minetra;

/**
 * Evaluates the inner expression in this context and returns the last position of the resulting sequence as a number.
 */
public class WrappedExpression extends NodeQueryBase {
    private NodeQueryBase inner;

    public WrappedExpression(NodeQueryBase query) throws XPathException {
        this.inner = query;
    }

    public XPathObject evaluate() throws XPathException {
        this.inner.setContext(this.context, this.currentNode, this.position, this.nodeSet, this.rootNode);
        XPathObject value = this.inner.evaluate();
        NodeIteratorBase seq = value.toSequence();
        return new NumberValue(seq.lastPosition());
    }
}
