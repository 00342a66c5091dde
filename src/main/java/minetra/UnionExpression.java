/*
 * Evaluates the union of two node expressions by merging them. Each side's result is wrapped in a
 * NodeSetResultIterator (called with true), and its first item is read ahead. nextValue then keeps
 * returning the earlier of the two current items in document order, so the merge relies on both
 * inputs arriving in document order.
 */
package minetra;

public class UnionExpression extends BinaryExpr {
	public UnionExpression(ParseLocation info, ExpressionBase leftExpr, ExpressionBase rightExpr) {
		super(info, leftExpr, rightExpr);
	}
	public SequenceResult evaluate(QueryContext context, boolean ordered) {
		return new UnionResult(context, ordered, left, right);
	}
	public SequenceTypeInfo resultType() {
		// The result allows many items only if both sides do, and allows a single item if either
		// side does. The schema type is kept only when both sides report the same one.
		SequenceTypeInfo type1 = left.resultType();
		SequenceTypeInfo type2 = right.resultType();
		SequenceTypeInfo res = new SequenceTypeInfo(
			(short) 350,
			(short) 1);
		res.mergeMultiple(type1.allowsMultiple() && type2.allowsMultiple());
		res.mergeSingle(type1.allowsSingle() || type2.allowsSingle());
		if(type1.getSchemaType() == type2.getSchemaType()) {
			res.setSchemaType(type1.getSchemaType());
		}
		return res;
	}
	public static class UnionResult extends SequenceResult {
		private SequenceResult left;
		private SequenceResult right;
		private XPathValue leftCurrent;
		private XPathValue rightCurrent;
		public UnionResult(QueryContext context, boolean ordered, ExpressionBase e1, ExpressionBase e2) {
			super(context);
			ExpressionBase expr1 = e1;
			ExpressionBase expr2 = e2;
			// Each side is advanced once here, so leftCurrent and rightCurrent hold the first
			// items before nextValue is called.
			this.left = new NodeSetResultIterator(context, true, expr1.evaluate(context, ordered));
			advanceLeft();
			this.right = new NodeSetResultIterator(context, true, expr2.evaluate(context, ordered));
			advanceRight();
		}
		private XPathValue advanceLeft() {
			// Returns the old current item and loads the next one; a null current item marks that
			// side as used up.
			XPathValue tmp = leftCurrent;
			leftCurrent = left.nextValue();
			return tmp;
		}
		private XPathValue advanceRight() {
			XPathValue tmp = rightCurrent;
			rightCurrent = right.nextValue();
			return tmp;
		}
		public XPathValue nextValue() {
			XPathValue tmp = null;
			if(leftCurrent == null) {
				if(rightCurrent != null) {
					return advanceRight();
				} else {
					return null;
				}
			} else if(rightCurrent == null) {
				return advanceLeft();
			} else {
				// When both items compare equal, both sides advance and only the right side's item
				// is returned, which drops the duplicate node. Example: left A, C and right B, C
				// give A, B, C, then null.
				int cmp = DocumentOrder.compare(leftCurrent, rightCurrent);
				if(cmp <= 0) tmp = advanceLeft();
				if(cmp >= 0) tmp = advanceRight();
				return tmp;
			}
		}
		public int getFlags() {
			return 3;
		}
	}
}
