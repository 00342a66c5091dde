/*
 * Evaluates to the inherited position value, returned as a NumberValue.
 */
package minetra;

public class DefaultExpression extends NodeQueryBase {

    public DefaultExpression() throws XPathException {
    }

    public XPathObject evaluate() throws XPathException {
        return new NumberValue(position);
    }
}
