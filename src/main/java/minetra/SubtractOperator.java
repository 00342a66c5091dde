package minetra;

/** This is the implementation of an arithemetic minus. */
public class SubtractOperator extends BinaryOperator {
    /**
     * Operand order matters: the result is left minus right.
     */
    public XPathObject combine(XPathObject left, XPathObject right) throws XPathException {
        return new NumberValue(left.subtract(right));    
    }

}
