/*
 * Yields at most one node. The candidate comes from the context node: getNodeRef for type 301, the
 * position's node for type 302, and otherwise getParentWithin(rootNode). It is returned only when
 * it is an element whose local-name and namespace codes match the name. nextNode always ends the
 * sequence, and lastPosition computes the count of 0 or 1 once and caches it.
 */
package minetra;

public class NamedElementIterator extends NameEntry {

	public NamedElementIterator(PrefixedName name)
			throws XPathException {
		super(name);
	}

	public MinetraNode firstNode() throws XPathException {
		return firstMatch();
	}

	public MinetraNode firstMatch() throws XPathException {
		// count is reset so a new firstMatch starts fresh.
		this.count = 0;
		if (contextNode.getNodeType() == 301)
			this.currentNode = contextNode.getNodeRef();
		else if (contextNode.getNodeType() == 302)
			this.currentNode = contextNode.getPosition().getNodeRef();
		else
			currentNode = contextNode.getParentWithin(rootNode);
		if (currentNode == null) return currentNode;
		// The name codes are resolved against the candidate's own name base before comparing.
		assignNameIds(currentNode.getNameBase());
		if (currentNode.getNodeType() == 1
				&& (((ElementImpl) currentNode).getLocalNameCode() == this.nameLocalCode)
				&& (((ElementImpl) currentNode).getNamespaceCode() == this.nameUriCode)) {
			count++;
			return currentNode;
		} else {
			currentNode = null;
			return currentNode;
		}
	}

	public MinetraNode nextNode() throws XPathException {
		currentNode = null;
		return currentNode;
	}

	public int lastPosition() throws XPathException {

		// -1 means not yet computed; after the first call, the stored 0 or 1 is returned.
		if (cachedIndex != -1)
			return cachedIndex;
		else
			cachedIndex = 0;

		MinetraNode cNode;
		if (contextNode.getNodeType() == 301)
			cNode = contextNode.getNodeRef();
		else if (contextNode.getNodeType() == 302)
			cNode = contextNode.getPosition().getNodeRef();
		else
			cNode = contextNode.getParentWithin(rootNode);
		if (cNode == null) return cachedIndex;

		// Codes are looked up directly here, so this does not depend on firstMatch having run.
		int npfCode = cNode.getNameBase().codeFor(name.getLocalName());
		int nnsCode = cNode.getNameBase().codeFor(name.getNamespaceUri());

		if (cNode.getNodeType() == 1
				&& (((ElementImpl) cNode).getLocalNameCode() == npfCode)
				&& (((ElementImpl) cNode).getNamespaceCode() == nnsCode)) {
			cachedIndex = 1;
		}
		return cachedIndex;
	}

	public NodeIteratorBase cloneIterator() throws XPathException {
		// The clone takes only the name, with no context, position or cached count.
		return new NamedElementIterator(this.name);
	}
}
