package minetra;

public class ValueHolder extends AbstractValueExpression
{
	private XPathValue value;

	public void setValue(XPathValue v)
	{
		value= v;
	}

	/**
	 * Returns the last value set, or null before any setValue.
	 */
	public XPathValue evaluateValue()
	{
		return value;
	}
}
