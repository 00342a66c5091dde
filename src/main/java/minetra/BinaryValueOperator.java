package minetra;

/** This is the implementation of an arithemetic minus. */
public class BinaryValueOperator extends BinaryOperator {
    /**
     * Operand order matters: the result is left minus right.
     */
    public XPathValue2 combine(XPathValue2 left, XPathValue2 right) throws XPathException {
        return new NumberValue(left.subtract(right));    
    }

}
