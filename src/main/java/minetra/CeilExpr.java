/*
 * Runs the wrapped query in this expression's own context, converts the result to a number and
 * rounds it up, so 2.1 gives 3.0.
 */
package minetra;

public class CeilExpr extends NodeQueryBase {

    private NodeQueryBase inner;

    public CeilExpr(NodeQueryBase expr) throws XPathException {
        inner = expr;
    }

    public XPathObject evaluate() throws XPathException {
        inner.setContext(this.context, this.currentNode, this.position, this.nodeSet, this.rootNode);
        XPathObject result = inner.evaluate();
        return new NumberValue(Math.ceil(result.toNumber()));
    }
}
