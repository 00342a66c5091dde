/*
 * Yields the long last passed to setValue as a new IntegerValue.
 */
package minetra;

public class LongHolder extends AbstractValueExpression
{
	private long value;

	public void setValue(long aValue)
	{
		value = aValue;
	}

	public XPathValue evaluateValue()
	{
		return new IntegerValue(value);
	}
}
