package minetra;

/**
*  A navigational NodeIteratorBase implementation for an
*  iterator over the children of the context node.
*
*/
public class ChildAxis extends NodeIteratorBase {
	public ChildAxis() throws XPathException { }

	/**
	*  Gives the first node of this NodeIteratorBase.
	*
	*
	*  @return			the first node of this NodeIteratorBase
	*/
	public MinetraNode firstNode() throws XPathException {
		return firstMatch();
	}

	/**
	*  Gives the first node of this NodeIteratorBase, the first child
	*	of the context node.
	*
	*
	*  @return			the first MATCHING node of this NodeIteratorBase
	*/
	public MinetraNode firstMatch() throws XPathException {
		// count is the 1-based position of currentNode and stays 0 when the context node has no
		// children; resetting here lets the iteration be restarted.
		count = 0;
		currentNode = (MinetraNode)(contextNode.getFirstChild());
		if(currentNode!=null)
			count++;
		return currentNode;
	}

	/**
	*  Gives the next node from this NodeIteratorBase.
	*
	*
	*  @return					The next MATCHING node of this NodeIteratorBase
	*/
	public MinetraNode nextNode() throws XPathException {
		// Only valid after firstMatch or nextNode returned a node, because currentNode is
		// dereferenced here.
		currentNode = (MinetraNode) (currentNode.getNextSibling());
		if (currentNode != null) {
			count++;
		}
		return currentNode;
	}

	/**
	*  Gives the last position of this NodeIteratorBase.
	*
	*  @return					the last position
	*/
	public int lastPosition() throws XPathException  {
		// -1 means not yet counted; once set, the child count is reused by later calls.
		if(cachedIndex!=-1) //return cached
			return cachedIndex;
		cachedIndex = 0;
		for (MinetraNode cNode=(MinetraNode)contextNode.getFirstChild(); cNode!=null; cNode=(MinetraNode)cNode.getNextSibling())

			cachedIndex++;
		return cachedIndex;
	}//lastPos

	/**
	*  Clones this NodeIteraotrBase for iteration in a circular path.
	*
	*  @return					a clone of this NodeIteratorBase
	*/
	public NodeIteratorBase cloneIterator() throws XPathException {
		// The clone is a new iterator; no position, count or context is carried over.
		return new ChildAxis();
	}
}//childaxis
