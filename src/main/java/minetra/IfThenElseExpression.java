/*
 * Evaluates a conditional: the condition's effective boolean picks one branch, and only that
 * branch is evaluated.
 */
package minetra;

public class IfThenElseExpression extends ExpressionBase
{
	private ExpressionBase condition;

	private ExpressionBase thenExpr;

	private ExpressionBase elseExpr;

	public IfThenElseExpression(ParseLocation info, ExpressionBase e1, ExpressionBase e2,
	        ExpressionBase e3)
	{
		super(info);
		condition = e1;
		thenExpr = e2;
		elseExpr = e3;
	}

	public SequenceResult evaluate(QueryContext context, boolean ordered)
	{
		// Only the effective boolean is used, so the condition is evaluated unordered.
		SequenceResult conditional = condition.evaluate(context, false);
		if (conditional.effectiveBoolean())
		{
			return thenExpr.evaluate(context, ordered);
		}
		else
		{
			return elseExpr.evaluate(context, ordered);
		}
	}

	public SequenceTypeInfo resultType()
	{
		// The then-branch type is checked against the else-branch schema type and takes on its
		// cardinality, then serves as the whole expression's type.
		SequenceTypeInfo thenExp = thenExpr.resultType();
		SequenceTypeInfo elseExp = elseExpr.resultType();
		thenExp.checkCompatible(elseExp.getSchemaType());
		thenExp.combineCardinality(elseExp.getCardinality());
		return thenExp;
	}

}
