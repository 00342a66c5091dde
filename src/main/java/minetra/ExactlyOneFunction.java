package minetra;

import com.minetra.error.MinetraException;

public class ExactlyOneFunction implements FunctionDefinition {

	public ResultIterator evaluate(FunctionInfo info, EvalContext context,
			boolean ordered, Expression2[] args) {
		ResultIterator result = args[0].evaluate(context, false);
		Value value;
		// The second nextValue call only checks for an extra item, so at most two values are
		// pulled from the argument.
		if ((value = result.nextValue()) == null || result.nextValue() != null) {
			throw new MinetraException(3902,
					"fn:exactly-one called with a sequence containing zero or more than one item");
		}
		return new SingletonSequence(value);
	}

	public boolean acceptsArgCount(int argc) {
		return argc == 1;
	}

	public FunctionSignature getSignature() {
		return new FunctionSignature((short) 350, (short) 0);
	}

}
