/*
 * Yields true exactly when the two values compare as not equal, wrapped as a BooleanObject.
 */
package minetra;

public class BinaryNumericOp extends BinaryOperator {

    public XPathValue2 combine(XPathValue2 left, XPathValue2 right)
            throws XPathException {
        return new BooleanObject(left.isNotEqualTo(right));
    }
}
