package minetra;

/**
 * This class represents the following XPath expression:
 * <li>
 * <b>If</b> Expr <b>Then</b> Expr
 */
public class ConditionalExpression extends BinaryExpr {

	/**
	 * Create the conditional expression.
     * @param info information about the expression.
     * @param left when true, the right expression is evaluated
     * @param right conditional expression.
     */
	public ConditionalExpression(ParseLocation info, ExpressionBase left, ExpressionBase right) {
		super(info, left, right);
	}

	public SequenceResult evaluate(QueryContext context, boolean needValue) {
		// first find the truth value of the condition
		SequenceResult conditionRes = left.evaluate(context, false);
		boolean condition = conditionRes.effectiveBoolean();
		if (condition==true) { 
			// The branch is always evaluated with a value. A false condition yields an empty
			// result, since there is no else branch.
			return right.evaluate(context, true);
		} else return new SingleValueResult(null);
	}

	public SequenceTypeInfo resultType() {
		// the type of the THEN expression, which may also be empty
		SequenceTypeInfo type = right.resultType();
		type.mergeMultiple(true);
		return type;
	}
}
