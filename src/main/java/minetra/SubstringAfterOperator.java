/*
 * Evaluates both operands in the current context, converts the results to strings and returns the
 * text after the first occurrence of the search string. It returns an empty string when the search
 * string is absent.
 */
package minetra;

/**
 * This class calculates the substring behind the occurrence of a certain string
 * in another string.
 */
public class SubstringAfterOperator extends NodeQueryBase {
	public NodeQueryBase source, search;

	public SubstringAfterOperator(NodeQueryBase source, NodeQueryBase search)
			throws XPathException {
		this.source = source;
		this.search = search;
	}

	public XPathObject evaluate() throws XPathException {
		XPathObject sourceValue;
		XPathObject searchValue;
		source.setContext(context, currentNode, position, nodeSet, rootNode);
		search.setContext(context, currentNode, position, nodeSet, rootNode);
		sourceValue = source.evaluate();
		searchValue = search.evaluate();
		String sourceText = sourceValue.toStringValue();
		String searchText = searchValue.toStringValue();
		// Example: source "key=val" with search "=" gives index 3, so the result is the substring
		// from 4, "val". An empty search gives index 0 and returns the whole source.
		int index = sourceText.indexOf(searchText);
		if (index == -1) {
			return new XPathString("");
		}
		try {
			String tail = sourceText.substring(index + searchText.length());
			return new XPathString(tail);
		} catch (StringIndexOutOfBoundsException e) {
			// Return empty result
			return new XPathString("");
		}
	}
}
