/*
 * Returns the current node set's size, taken from its lastPosition, as a number.
 */
package minetra;

public class SizeExpr extends NodeQueryBase {

    public SizeExpr() throws XPathException {
    }

    public XPathObject evaluate() throws XPathException {
        return new NumberValue(this.nodeSet.lastPosition());
    }
}
