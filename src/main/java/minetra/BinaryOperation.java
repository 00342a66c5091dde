/*
 * Yields a boolean telling whether the first operand is greater than the second.
 */
package minetra;

public class BinaryOperation extends BinaryOperator {
	public XPathValue2 combine(XPathValue2 arg1, XPathValue2 arg2) throws XPathException {
		return new BooleanObject(arg1.isGreaterThan(arg2));    
	}
}
