package minetra;

import org.w3c.dom.Node;

/**
 * An iterator over the context node alone, if it is an element in the
 * namespace of the given name (self::prefix:*). Used in XPath evaluation.
 */

public class ElementFilter extends NameEntry {

	public ElementFilter(PrefixedName name) throws XPathException {
		super(name);
	}

	public MinetraNode firstNode() throws XPathException {
		return firstMatch();
	}

	/**
	 * Returns the first match for a particular container.
	 */
	public MinetraNode firstMatch() throws XPathException {
		assignNameIds(contextNode.getNameBase());

		count = 0;
		currentNode = contextNode;

		if (currentNode.getNodeType() == Node.ELEMENT_NODE
				&& ((ElementImpl) currentNode).getNamespaceCode() == nameUriCode) {
			count++;
		} else {
			currentNode = null;
		}

		return currentNode;
	}

	public MinetraNode nextNode() throws XPathException {
		currentNode = null;
		return currentNode;
	}

	/*
	 * The result is cached and returned on later invocations.
	 */
	public int lastPosition() throws XPathException {
		if (cachedIndex != -1)
			return cachedIndex;
		cachedIndex = 0;

		contextNode.getNameBase().codeFor(name.getLocalName());
		int idx = contextNode.getNameBase().codeFor(name.getNamespaceUri());
		MinetraNode cNode = contextNode;

		if (cNode.getNodeType() == Node.ELEMENT_NODE
				&& ((ElementImpl) cNode).getNamespaceCode() == idx)
			cachedIndex = 1;

		return cachedIndex;
	}

	public NodeIteratorBase cloneIterator() throws XPathException {
		return new ElementFilter(name);
	}
}
