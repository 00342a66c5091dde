package minetra;

public class DivideOperator extends BinaryOperator {
	/** @see BinaryOperator#combine(XPathObject, XPathObject)
	* Answer a <code>NumberValue</code> that is the quotient of the arguments.
	* @param arg1 an XPathObject
	* @param arg2 another XPathObject for the divisor
	* @return the quotient arg1 / arg2
	* @throws XPathException when the division fails
	*/
	public XPathObject combine(XPathObject arg1, XPathObject arg2)
		throws XPathException
	{	
		// Division by zero is handled entirely by arg1.divide.
		return new NumberValue(arg1.divide(arg2));
	}
}
