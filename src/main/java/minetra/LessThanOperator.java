package minetra;

public class LessThanOperator extends BinaryOperator {

    /**
     * Produces a boolean: true when left.isLessThan(right).
     */
    public XPathObject combine(XPathObject left, XPathObject right)
            throws XPathException {
        return new BooleanObject(left.isLessThan(right));
    }
}
