package minetra;

/**
 * Binary operator; returns true if <arg1> is less than <arg2>
 * 
 */
public class ConcatOperator extends BinaryOperator {
    
    @Override
    public XPathObject combine(XPathObject value1, XPathObject value2)
    throws XPathException {
    	// The comparison is delegated entirely to value1.isLessThan.
    	return new BooleanObject(value1.isLessThan(value2));
    }
    
}
