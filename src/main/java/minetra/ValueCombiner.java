package minetra;

/**
* Binary operator that tests whether the first argument is less than or
* equal to the second.
*/
public class ValueCombiner extends BinaryOperator{

	public XPathObject combine(XPathObject arg1, XPathObject arg2) throws XPathException{
		// Operand order matters: the result is true when arg1 is less than or equal to arg2.
		return new BooleanObject(arg1.isLessThanOrEqualTo(arg2));
	}

}
