package minetra;

/**
 * Binary operator; returns true if <arg1> is less than or equal to <arg2>
 * 
 */
public class LessOrEqualOperator extends BinaryOperator {
    
    @Override
    public XPathObject combine(XPathObject value1, XPathObject value2)
    throws XPathException {
    	// The comparison is delegated entirely to value1.isLessThanOrEqualTo.
    	return new BooleanObject(value1.isLessThanOrEqualTo(value2));
    }
    
}
