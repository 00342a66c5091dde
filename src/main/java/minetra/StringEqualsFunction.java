/*
 * Implements a two-argument XPath function that compares both arguments as strings and returns a
 * boolean, or null when either argument is null.
 */
package minetra;

public class StringEqualsFunction extends AbstractFunction {
	public XPathValue evaluate(final ParseLocation info, final QueryContext context, final XPathValue[] array) {
		if (array[0] != null && array[1] != null) {
			boolean result = array[0].asString().equals(array[1].asString());
			return BooleanValue.valueOf(result);
		}
		return null;
	}

	public boolean acceptsArgCount(final int n) {
		return n == 2;
	}

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short)301, (short)0);
	}
}
