/*
 * Wraps an operand so that its evaluation is always requested without document order, whatever the
 * caller asks for; the returned sequence forwards each overridden query to that operand result,
 * and the static result type is the operand's.
 */
package minetra;

/**
 * Returns the result of the operand, evaluated without the requirement of
 * document order.
 */
public class UnorderedExpression extends UnaryExpression {
	
	public UnorderedExpression(ParseLocation info,ExpressionBase o) {
		super(info,o);
	}
	
	/**
	 * The ordered flag is ignored, and the operand is evaluated once, when the result object is
	 * constructed.
	 */
	public SequenceResult evaluate(QueryContext ctx,boolean ordered) {
		return new UnorderedResult(ctx);
	}
	
	public SequenceTypeInfo resultType() {
		return operand.resultType();
	}
	
	private class UnorderedResult extends SequenceResult {
		
		private SequenceResult delegate;
		
		public UnorderedResult(QueryContext ctx) {
			super(ctx);
			delegate = operand.evaluate(ctx,false);
		}
		
		public XPathValue nextValue() {
			return delegate.nextValue();
		}
		
		public XPathValue lastValue() {
			return delegate.getValue();
		}
		
		public boolean effectiveBoolean() {
			return delegate.effectiveBoolean();
		}
		
		public long count() {
			return delegate.count();
		}
		
		public int getFlags() {
			return delegate.getFlags();
		}
		
		public boolean isOrdered() {
			return delegate.isOrdered();
		}
		
	}
	
}
