package minetra;

/**
 * Subclasses of this expression class handle expressions with one operand.
 */
public abstract class UnaryExpression extends ExpressionBase {
	/**
	 * The operand.
	 */
	public ExpressionBase operand;

	/**
	 * Creates an expression with one operand.
	 *
	 * @param info information about the expression.
	 * @param operand the operand.
	 */
	public UnaryExpression(ParseLocation info,ExpressionBase operand) {
		super(info);
		// Public and not final, so it can be replaced after construction. Subclasses read it at
		// evaluation time.
		this.operand = operand;
	}
}
