/*
 * Filters the nodes of an inner expression through a predicate, evaluating the inner expression in
 * this expression's own context and wrapping the result in a MappedNodeSet tied to the owning
 * query.
 */
package minetra;

public class FilterExpression extends NodeQueryBase
{
	private NodeQueryBase expression;

	private NodeIteratorBase predicate;

	private transient XPathQuery owner;

	public FilterExpression(NodeQueryBase someUnmapped, NodeIteratorBase aPredicate, XPathQuery aQuery)
			throws XPathException
	{
		expression = someUnmapped;
		predicate = aPredicate;
		owner = aQuery;
	}

	public XPathObject evaluate() throws XPathException
	{
		// The context is copied first so the inner expression sees the same current node, position
		// and root as this one.
		expression.setContext(context, currentNode, position, nodeSet, rootNode);
		NodeIteratorBase anUnmapped = expression.evaluate().toSequence();
		MappedNodeSet result = new MappedNodeSet(anUnmapped, predicate, owner);
		// reset passes that same context on to the mapped set.
		result.reset(context, currentNode, position, nodeSet, rootNode);
		return new NodeSetValue(result);
	}
}
