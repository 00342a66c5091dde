package minetra;

public class FollowingSiblingIterator extends NodeIteratorBase {

	/* Default constructor. */
	public FollowingSiblingIterator() throws XPathException {
	}

	/* Returns the first node in the set it represents. */
	public MinetraNode firstNode() throws XPathException {
		return firstMatch();
	}

	/* Returns the first node in the set it represents. */
	public MinetraNode firstMatch() throws XPathException {
		count = 0;
		// attribute (2) and namespace (202) nodes have no siblings
		if (contextNode.getNodeType() == 2 || contextNode.getNodeType() == 202) {
			currentNode = null;
			return currentNode;
		}
		else if (contextNode.equals(rootNode)) {
			currentNode = null;
			return currentNode;
		}	
		currentNode = (MinetraNode) contextNode.getNextSibling();
		if (currentNode != null) {
			count = 1;
		}
		return currentNode;
	}

	/* Returns the next node in the set it represents. */
	public MinetraNode nextNode() throws XPathException {
		// Valid only after firstMatch or a previous nextNode has returned a non-null node.
		currentNode = (MinetraNode) currentNode.getNextSibling();
		if (currentNode != null) {
			count++;
		}
		return currentNode;
	}

	/* Computes the last position in the set. */
	public int lastPosition() throws XPathException {
		if (cachedIndex != -1) {
			return cachedIndex;
		}
		// Counts siblings with a local cursor so currentNode is untouched. The count is cached,
		// and the same empty cases as firstMatch give 0.
		cachedIndex = 0;
		if (contextNode.getNodeType() == 2 || contextNode.getNodeType() == 202) {
			return cachedIndex;
		}
		else if (contextNode.equals(rootNode)) {
			return cachedIndex;
		}	
		for ( MinetraNode cNode = (MinetraNode) contextNode.getNextSibling(); cNode != null; cNode = (MinetraNode) cNode.getNextSibling()) {
			cachedIndex++;
		}
		return cachedIndex;
	}

	/* Clone this pattern. */
	public NodeIteratorBase cloneIterator() throws XPathException {
		return new FollowingSiblingIterator();
	}
}
