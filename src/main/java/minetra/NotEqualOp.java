/*
 * Combines two operand values into a boolean result object.
 */
package minetra;

public class NotEqualOp extends BinaryOperator {
    public XPathValue2 combine(XPathValue2 v1, XPathValue2 v2) throws XPathException {
        return new BooleanObject(v1.isGreaterThanOrEqualTo(v2));
    }
}
