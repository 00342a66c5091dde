/*
 * Combines the values of two operands into one value.
 */
package minetra;

public abstract class BinaryOperator {
	public abstract XPathValue2 combine(XPathValue2 left,XPathValue2 right) throws XPathException;
}
