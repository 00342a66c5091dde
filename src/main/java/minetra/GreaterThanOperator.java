package minetra;

/**
* Binary operator that tests whether the first argument is greater than
* the second.
*/
public class GreaterThanOperator extends BinaryOperator{

	public XPathObject combine(XPathObject arg1, XPathObject arg2) throws XPathException{
		// Operand order matters: the result is true when arg1 is greater than arg2.
		return new BooleanObject(arg1.isGreaterThan(arg2));
	}

}
