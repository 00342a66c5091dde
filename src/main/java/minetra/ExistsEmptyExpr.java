package minetra;

/**
 * This class represents one of the two following XPath expression:
 * <li>
 * exists()
 * <li>
 * empty()
 */
public class ExistsEmptyExpr extends UnaryExpression {

	private boolean negated;

	/**
	 * Creates the expression that tests for the existence or the absence of items in a sequence
	 * @param info information about the expression
	 * @param operand the operand expression
	 * @param negated whether the outcome of the test is inverted
	 */
	public ExistsEmptyExpr(ParseLocation info, ExpressionBase operand, boolean negated) {
		super(info, operand);
		this.negated = negated;
	}

	/**
	 * The operand is evaluated only when effectiveBoolean is called, and again on every call.
	 */
	public SequenceResult evaluate(QueryContext context, boolean needValue) {
		// we don't need the value, we need to test if the operand result will contain anything
		return new ExistsEmptyResult(context);
	}

	public SequenceTypeInfo resultType() {
		return new SequenceTypeInfo((short) 301, (short) 0);
	}

	private class ExistsEmptyResult extends BooleanResult {
		private SequenceResult operandResult;
		public ExistsEmptyResult(QueryContext context) {
			super(context);
		}

		public boolean effectiveBoolean() {
			operandResult = operand.evaluate(context, false);
			XPathValue value = operandResult.getValue();
			// With negated false the result is true for an empty operand, as for empty(). With
			// negated true it behaves as exists().
			return ((value == null) ^ negated);
		}
	}
}
