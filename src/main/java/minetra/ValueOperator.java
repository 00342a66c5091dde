package minetra;

public class ValueOperator extends BinaryOperator {
	/** @see BinaryOperator#combine(XPathValue2, XPathValue2)
	* Answer a <code>NumberValue</code> that is the quotient of the arguments.
	* @param arg1 an XPathValue2
	* @param arg2 another XPathValue2 for the divisor
	* @return the quotient arg1 / arg2
	* @throws XPathException when the division fails
	*/
	public XPathValue2 combine(XPathValue2 arg1, XPathValue2 arg2)
		throws XPathException
	{	
		// Division by zero is handled entirely by arg1.divide.
		return new NumberValue(arg1.divide(arg2));
	}
}
