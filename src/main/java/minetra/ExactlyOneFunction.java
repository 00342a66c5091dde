/*
 * Implements fn:exactly-one with one argument. It evaluates the argument, pulls at most two values
 * and returns the first alone. A sequence that is empty or has a second value raises an XQuery
 * value error.
 */
package minetra;

import com.minetra.error.MinetraException;

public class ExactlyOneFunction implements FunctionDefinition {

	public SequenceResult evaluate(ParseLocation info, QueryContext context,
			boolean ordered, ExpressionBase[] args) {
		SequenceResult result = args[0].evaluate(context, false);
		XPathValue value;
		// The short-circuit || means the second nextValue() call runs only after a first value was
		// found.
		if ((value = result.nextValue()) == null || result.nextValue() != null) {
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
					"fn:exactly-one called with a sequence containing zero or more than one item");
		}
		return new SingleValueResult(value);
	}

	public boolean acceptsArgCount(int argc) {
		return argc == 1;
	}

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 350, (short) 0);
	}

}
