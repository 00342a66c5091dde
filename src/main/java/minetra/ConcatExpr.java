package minetra;

public class ConcatExpr extends Expression {

	public Expression left, right;

	public ConcatExpr(Expression left, Expression right)
			throws XPathException {
		this.left = left;
		this.right = right;
	}

	/**
	 * Both operands get this expression's context before they are evaluated. Their string values
	 * become the start and end of an IndexNodeSet, which is reset to the same context.
	 */
	public ResultValue evaluate() throws XPathException {
		left.setContext(this.context, this.currentNode, this.position,
				this.nodeSet, this.rootNode);
		right.setContext(this.context, this.currentNode, this.position,
				this.nodeSet, this.rootNode);
		ResultValue r1 = left.evaluate();
		ResultValue r2 = right.evaluate();
		String start = r1.toStringValue();
		String end = r2.toStringValue();
		NodeIterator2 nodeset = new IndexNodeSet(start, end);
		nodeset.reset(context, currentNode, position, nodeSet, rootNode);

		return new NodeSetSequence(nodeset);
	}
}
