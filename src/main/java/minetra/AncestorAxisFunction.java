/*
 * Evaluates the operand once, keeps only its first item, and then climbs one parent per call. The
 * result is a lazy sequence that stops at the first null parent.
 */
package minetra;

/**
 * Yields the successive ancestors of the first item of the operand.
 */
public class AncestorAxisFunction extends UnaryExpression {

	public AncestorAxisFunction(ParseLocation info, ExpressionBase operand) {
		super(info, operand);
	}
	
	@Override
	public SequenceResult evaluate(QueryContext context, boolean ordered) {
			return new AncestorAxisResult(context);
	}

	private class AncestorAxisResult extends SequenceResult {
			private SequenceResult inner;
			private XPathValue current;

			public AncestorAxisResult(QueryContext context) {
				super(context);
				inner = operand.evaluate(context, true);
				this.current = inner.getValue();
		}
		
		@Override
		public XPathValue nextValue() {
			// The first call already steps to the parent, so the operand item itself is never
			// returned. After a null parent, every later call keeps returning null.
			if (current!=null)
				current = current.getParentNodeImpl();
			return current;
		}

		@Override
		public int getFlags() {
			return 1;
		}

	}


	@Override
	public SequenceTypeInfo resultType() {
		return new SequenceTypeInfo((short) 502, (short) 1);
	}

}
