package minetra;

public class ValueHolder extends AbstractValueExpression
{
	private XPathValue value;

	public void setValue(XPathValue v)
	{
		value= v;
	}

	/**
	 * Binding a quantifier's variable to the next item is setting the value.
	 */
	public void append(XPathValue v)
	{
		setValue(v);
	}

	/**
	 * Returns the last value set, or null before any setValue.
	 */
	public XPathValue evaluateValue()
	{
		return value;
	}
}
