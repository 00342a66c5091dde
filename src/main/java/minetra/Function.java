package minetra;

/**
 * Function is an abstract class that that composes the results of a function by
 * calling a method <code>combine</code> with the arguments computed by their
 * arguments.
 * 
 */
public abstract class Function implements FunctionDefinition {

	public abstract SequenceResult combine(QueryContext context, SequenceResult[] arguments);

	/**
	 * Every argument is evaluated in order, with the same sort flag, before combine sees any
	 * result.
	 */
	public SequenceResult evaluate(ParseLocation bd, QueryContext context, boolean s, ExpressionBase[] arguments) {
		final SequenceResult[] results = new SequenceResult[arguments.length];
		for (int i = 0; i < arguments.length; i++) {
			results[i] = arguments[i].evaluate(context, s);
		}
		return combine(context, results);
	}
}
