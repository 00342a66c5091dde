/*
 * Evaluates both operands in this expression's context, takes their string values, and builds an
 * IndexNodeSet bounded by them, returned as a node-set value.
 */
package minetra;

public class ConcatExpr extends NodeQueryBase {

	public NodeQueryBase left, right;

	public ConcatExpr(NodeQueryBase left, NodeQueryBase right)
			throws XPathException {
		this.left = left;
		this.right = right;
	}

	public XPathObject evaluate() throws XPathException {
		left.setContext(this.context, this.currentNode, this.position,
				this.nodeSet, this.rootNode);
		right.setContext(this.context, this.currentNode, this.position,
				this.nodeSet, this.rootNode);
		XPathObject r1 = left.evaluate();
		XPathObject r2 = right.evaluate();
		String start = r1.toStringValue();
		String end = r2.toStringValue();
		// The node set is reset with the same context fields given to the operands before it is
		// wrapped.
		NodeIteratorBase nodeset = new IndexNodeSet(start, end);
		nodeset.reset(context, currentNode, position, nodeSet, rootNode);

		return new NodeSetValue(nodeset);
	}
}
