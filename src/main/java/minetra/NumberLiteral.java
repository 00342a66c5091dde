/*
 * Query leaf that returns a new NumberValue holding its fixed double on each evaluation.
 */
package minetra;

public class NumberLiteral extends NodeQueryBase
{
	private double value;

	public NumberLiteral(double value) throws XPathException
	{
		this.value=value;
	}

	public XPathObject evaluate() throws XPathException
	{
		return new NumberValue(value);
	}
}
