package minetra;

import org.w3c.dom.Node;

/* 
 * Iterates over the preceding siblings of the context node that have the
 * given node type (the text type also matches CDATA sections).
 */

public class SiblingLocationIterator extends TypedExpression {

	public SiblingLocationIterator(short type) throws XPathException {
		super(type);
	}

	@Override
	public MinetraNode firstNode() throws XPathException {
		return firstMatch();
	}

	@Override
	public MinetraNode firstMatch() throws XPathException {
		// count is reset so that a repeated firstMatch starts over.
		count = 0;
		// if contextNode is an attribute or a point, then empty sequence
		if ((contextNode.getNodeType() == Node.ATTRIBUTE_NODE)
				|| (contextNode.getNodeType() == 202)
				|| (contextNode.getNodeType() == 301)
				|| (contextNode.getNodeType() == 302) ) {
			this.currentNode = null;
			return this.currentNode;
		} else
			if (contextNode.equals(rootNode)){
				// The root node also yields an empty sequence.
				this.currentNode = null;
				return this.currentNode;
			} 

		// start at the first sibling of the context node
		this.currentNode = (MinetraNode) 
			(contextNode.getParentWithin(rootNode).getFirstChild());

		// The scan stops when it reaches the context node, so only siblings before it are
		// returned, in document order.
		short cType;
		// leftmost child is either node = contextNode or node is of different type
		while (!(contextNode.equals(currentNode))) {
			cType = currentNode.getNodeType();
			// For TEXT_NODE, CDATA sections match as well.
			if (type == Node.TEXT_NODE) {
				if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
					// count starts at the number of matching preceding siblings and nextNode
					// lowers it by one per match, so it reaches 1 at the last match before the
					// context node.
					count = lastPosition();
					return this.currentNode;
				}
			} else if (cType == type) {
				count = lastPosition();
				return this.currentNode;
			}
			this.currentNode = (MinetraNode)currentNode.getNextSibling();
		};
		// nothing found
		this.currentNode = null;
		return this.currentNode;
	}

	@Override
	public MinetraNode nextNode()
	throws XPathException {
		// Expects currentNode to be the node returned by firstMatch or the previous nextNode;
		// after a null result this throws.
		this.currentNode = (MinetraNode)currentNode.getNextSibling();

		short cType;
		// leftmost child is either node = contextNode or node is of different type
		while (!(contextNode.equals(currentNode))) {
			cType = currentNode.getNodeType();
			if (type == Node.TEXT_NODE) {
				if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
					count--;
					return this.currentNode;
				}
			} else if (cType == type) {
				count--;
				return this.currentNode;
			}
			this.currentNode = (MinetraNode)currentNode.getNextSibling();
		};
		// nothing found
		this.currentNode = null;
		return this.currentNode;
	}

	/**
	 * Cached after the first call. The count uses the same matching rule as firstMatch, with CDATA
	 * included for TEXT_NODE.
	 */
	@Override
	public int lastPosition()
	throws XPathException {
		if (cachedIndex != -1) {
			return cachedIndex;
		}

		cachedIndex = 0;

		// if contextNode is an attribute or a point, then nothing (cachedIndex = 0)
		if ((contextNode.getNodeType() == Node.ATTRIBUTE_NODE)
				|| (contextNode.getNodeType() == 202)
				|| (contextNode.getNodeType() == 301)
				|| (contextNode.getNodeType() == 302)) {
			return cachedIndex;
		} else if (contextNode.equals(rootNode)) {
			return cachedIndex;
		}
		// count the matching preceding siblings
		MinetraNode cNode = (MinetraNode) contextNode.getPreviousSibling();

		short cType;
		while (cNode != null) {
			cType = cNode.getNodeType();
			if (type == Node.TEXT_NODE) {
				if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
					cachedIndex++;
				}
			} else if (cType == type) {
				cachedIndex++;
			}
			cNode = (MinetraNode) cNode.getPreviousSibling();
		}

		return cachedIndex;
	}	

	public NodeIteratorBase cloneIterator() throws XPathException {
		return new SiblingLocationIterator(type);
	}
}
