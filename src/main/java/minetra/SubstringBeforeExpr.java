/*
 * Returns the part of the first argument before the first place where the second argument occurs,
 * or an empty string if it does not occur.
 */
package minetra;

/**
 * Defines the substring-before(string1, string2) function
 */
public class SubstringBeforeExpr extends NodeQueryBase {

	public NodeQueryBase left;
	public NodeQueryBase right;

	public SubstringBeforeExpr(NodeQueryBase left, NodeQueryBase right)
		throws XPathException {
		this.left = left;
		this.right = right;
	}

	public XPathObject evaluate() throws XPathException {
		// Both operands are evaluated against the same context node, position and node set.
		left.setContext(context, currentNode, position, nodeSet, rootNode);
		right.setContext(context, currentNode, position, nodeSet, rootNode);

		XPathObject result1 = left.evaluate();
		XPathObject result2 = right.evaluate();

		String string1 = result1.toStringValue();
		String string2 = result2.toStringValue();

		// For "hello" and "ll" the index is 2, giving "he". An empty second string gives index 0
		// and an empty result.
		int index = string1.indexOf(string2);

		if (index == -1)
			return new XPathString("");
		try {
			String string3 = string1.substring(0, index);
			return new XPathString(string3);
		} catch (StringIndexOutOfBoundsException e) {
			throw new XPathException(
				3,
				"ERROR IN FUNCTION SUBSTRING");
		}
	}
}
