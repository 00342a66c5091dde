package minetra;

public class BinaryNumericOp extends BinaryOperator {

    /**
     * Produces a boolean: true when left.isNotEqualTo(right).
     */
    public XPathObject combine(XPathObject left, XPathObject right)
            throws XPathException {
        return new BooleanObject(left.isNotEqualTo(right));
    }
}
