/*
 * Evaluates the wrapped expression in this node's context and returns its string value, or
 * defaultStringValue() when nothing is wrapped.
 */
package minetra;

public class WrappedResult extends NodeQueryBase {

	private NodeQueryBase inner;

	public WrappedResult(final NodeQueryBase expr) throws XPathException {
		inner = expr;
	}

	public XPathObject evaluate() throws XPathException {
		if (inner == null) {
			return new XPathString(defaultStringValue());
		} else {
			inner.setContext(context, currentNode, position, nodeSet, rootNode);
			final XPathObject result = inner.evaluate();
			return new XPathString(result.toStringValue());
		}
	}

}
