package minetra;

public class GreaterOrEqualOperator extends BinaryOperator {
	/**
	 * True when arg1 is greater than or equal to arg2 as decided by isGreaterThanOrEqualTo.
	 */
	public XPathObject combine(XPathObject arg1, XPathObject arg2) throws XPathException {
		return new BooleanObject(arg1.isGreaterThanOrEqualTo(arg2));    
	}
}
