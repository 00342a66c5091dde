/*
 * Evaluation returns a NotResult that defers the work: each call to effectiveBoolean evaluates the
 * operand again, unordered, and inverts its effective boolean value.
 */
package minetra;

// Negates the effective boolean value of its operand.
public class NotOperation extends UnaryExpression
{	
	public NotOperation(ParseLocation context, ExpressionBase expression)
	{
		super(context, expression);
	}

	public SequenceResult evaluate(QueryContext context, boolean ordered)
	{
		return new NotResult(context);
	}

	public SequenceTypeInfo resultType()
	{
		return new SequenceTypeInfo((short) 301, (short) 0);
	}

	private class NotResult extends BooleanResult
	{		
		private SequenceResult r;

		public NotResult(QueryContext context)
		{
			super(context);
		}
	
		public boolean effectiveBoolean()
		{
			r= operand.evaluate(context, false);
			return !r.effectiveBoolean();
		}
	}
}
