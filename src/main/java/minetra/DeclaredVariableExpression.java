/*
 * Evaluates to the values of a declared variable. The expression keeps only an integer address;
 * each evaluation creates a cursor that looks the variable up in the query context by that address
 * once, then hands out its values in order from position 0.
 */
package minetra;

public class DeclaredVariableExpression extends ExpressionBase {
	private final int address;
	public DeclaredVariableExpression(ParseLocation info, int address) {
		super(info);
		this.address = address;
	}
	public SequenceResult evaluate(QueryContext context, boolean ordered) {
		return new DeclaredVariableResult(context);
	}
	private class DeclaredVariableResult extends SequenceResult {
		private DeclaredVariable variables;
		private int position;
		public DeclaredVariableResult(QueryContext context) {
			super(context);
			variables = context.getDeclaredVariables(getAddress(DeclaredVariableExpression.this));
			position = 0;
		}
		public XPathValue nextValue() {
			// Returns the value at the current position, then moves on by one.
			return variables.get(position++);
		}
		public int getFlags() {
			return variables.size();
		}
	}
	public SequenceTypeInfo resultType() {
		return new SequenceTypeInfo((short) 350, (short) 1);
	}
	public static int getAddress(DeclaredVariableExpression expr) {
		return expr.address;
	}
}
