/*
 * Evaluates to a number value built from the position field it inherits.
 */
package minetra;

public class DefaultExpression extends NodeQueryBase {

    public DefaultExpression() throws XPathException {
    }

    public XPathValue2 evaluate() throws XPathException {
        return new NumberValue(position);
    }
}
