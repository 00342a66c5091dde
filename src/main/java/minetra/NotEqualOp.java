/*
 * Binary operator whose result is a BooleanObject holding v1.isNotEqualTo(v2).
 */
package minetra;

public class NotEqualOp extends BinaryOperator {
    public XPathObject combine(XPathObject v1, XPathObject v2) throws XPathException {
        return new BooleanObject(v1.isNotEqualTo(v2));
    }
}
