/*
 * Evaluates to the sequence bound to a variable slot. The expression stores only the slot index;
 * each evaluation builds a cursor that fetches the sequence from the query context once, steps
 * through it with valueAt from position 0, and forwards the library and flags of that same
 * sequence.
 */
package minetra;

public class MultiVariableExpression extends ExpressionBase {
	private final int variableIndex;
	public MultiVariableExpression(ParseLocation info, int v) {
		super(info);
		variableIndex = v;
	}
	public SequenceResult evaluate(QueryContext context, boolean ordered) {
		return new MultiVarResult(context);
	}
	class MultiVarResult extends SequenceResult {
		public Sequence sequence;
		public int position;
		public MultiVarResult(QueryContext context) {
			super(context);
			sequence = context.getVariable(getVariableIndex(MultiVariableExpression.this));
			position = 0;
		}
		public XPathValue nextValue() {
			return sequence.valueAt(position++);
		}
		public LibraryImpl getLibrary() {
			return sequence.getLibrary();
		}
		public int getFlags() {
			return sequence.getFlags();
		}
	}
	public SequenceTypeInfo resultType() {
		return SequenceTypeInfo.ANY;
	}
	public static int getVariableIndex(MultiVariableExpression expr) {
		return expr.variableIndex;
	}
}
