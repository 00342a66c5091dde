package minetra;

public class BinaryOperation extends BinaryOperator {
	/**
	 * True when arg1 is greater than arg2 as decided by isGreaterThan.
	 */
	public XPathObject combine(XPathObject arg1, XPathObject arg2) throws XPathException {
		return new BooleanObject(arg1.isGreaterThan(arg2));    
	}
}
