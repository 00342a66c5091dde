/*
 * Runs the wrapped query in this expression's own context and rounds its numeric value to the
 * nearest whole number.
 */
package minetra;

public class RoundExpr extends NodeQueryBase {

    private NodeQueryBase inner;

    public RoundExpr(NodeQueryBase expr) throws XPathException {
        inner = expr;
    }

    public XPathObject evaluate() throws XPathException {
        inner.setContext(this.context, this.currentNode, this.position, this.nodeSet, this.rootNode);
        XPathObject result = inner.evaluate();
        double number = result.toNumber();
        if (Double.isNaN(number)) {
            return new NumberValue(Double.NaN);
        } else if (number == Double.POSITIVE_INFINITY) {
            return new NumberValue(Double.POSITIVE_INFINITY);
        } else if (number == Double.NEGATIVE_INFINITY) {
            return new NumberValue(Double.NEGATIVE_INFINITY);
        } else {
            // Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2; NaN and both
            // infinities are returned unchanged above.
            return new NumberValue(Math.round(number));
        }
    }
}
