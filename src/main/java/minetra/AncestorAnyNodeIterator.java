package minetra;

/**
 * An implementation of the NodeIteratorBase that returns the nodes reached
 * from the contextNode through getParentWithin(rootNode), last reached first.
 */
public class AncestorAnyNodeIterator extends NodeIteratorBase {
	private transient java.util.Vector reversedNodes;
	private transient java.util.Iterator iterator;

	public AncestorAnyNodeIterator() throws XPathException {}

	public MinetraNode firstNode() throws XPathException {
		return firstMatch();
	}

	/** Answer the first node which matches the criteria of the iterator.
	* Buffers the remaining nodes for the following calls of nextNode. */
	public MinetraNode firstMatch() throws XPathException {

		// The buffer is rebuilt on every call, so calling firstMatch again restarts the iteration.
		reversedNodes = new java.util.Vector();
		MinetraNode cNode = null;
		// For node types 301 and 302 the walk starts at the referenced node itself; for any other
		// type it starts one step on from the context node.
		if (contextNode.getNodeType() == 301){
				cNode = contextNode.getNodeRef();
			}
		else if (contextNode.getNodeType() == 302){
				cNode = contextNode.getPosition().getNodeRef();
		}
	else {cNode = (MinetraNode)contextNode.getParentWithin(rootNode);}


	// Inserting at index 0 reverses the chain, so the last node reached is returned first; the
	// chain ends when getParentWithin returns null.
	while (cNode != null) {
				reversedNodes.insertElementAt((MinetraNode)cNode, 0);
				cNode = (MinetraNode)cNode.getParentWithin(rootNode);
	}

			count = 0;
			iterator = reversedNodes.iterator();
			currentNode = null;
			if (iterator.hasNext()) {
				currentNode = (MinetraNode)iterator.next();}
			if (currentNode != null) {
				// count starts at the number of buffered nodes, including the current one, and
				// nextNode lowers it by one per node.
				count = reversedNodes.size();}
			return currentNode;
}

	public MinetraNode nextNode() throws XPathException {
		// This needs an earlier firstMatch call, because until then the iterator field is null.
		if (iterator.hasNext()) {
				currentNode = (MinetraNode)iterator.next();
				--count;
			return currentNode;
		}
		else{
		currentNode = null;
                return currentNode;
		}
	}
	/** Caches the result for subsequent calls. */
	public int lastPosition() throws XPathException {
		// A cachedIndex of -1 means not yet counted. The count walks the same chain as firstMatch
		// without buffering it, so a chain of three nodes gives 3.
		if (cachedIndex != -1) {
			return cachedIndex;
		} else{
		cachedIndex = 0;
	   	MinetraNode cNode = null;
		if (contextNode.getNodeType() == 301){
				cNode = contextNode.getNodeRef();
			}
		else if (contextNode.getNodeType() == 302){
				cNode = contextNode.getPosition().getNodeRef();
		}
	else {cNode = (MinetraNode)contextNode.getParentWithin(rootNode);}

	while (cNode != null) {
				++cachedIndex;
				cNode = (MinetraNode)cNode.getParentWithin(rootNode);
				}

		return cachedIndex;}
	}
	/** Build a new instance of this iterator without setting its context. */
	public NodeIteratorBase cloneIterator() throws XPathException {
		return new AncestorAnyNodeIterator();
	}
}
