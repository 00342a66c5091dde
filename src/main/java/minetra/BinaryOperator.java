/*
 * Abstract operator combining a left and right XPath object into one result.
 */
package minetra;

public abstract class BinaryOperator {
	public abstract XPathObject combine(XPathObject left,XPathObject right) throws XPathException;
}
