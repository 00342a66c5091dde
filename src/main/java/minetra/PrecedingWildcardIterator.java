package minetra;

/**
 * An implementation of the NodeIteratorBase that returns the element nodes
 * met while walking from the far end of the contextNode's chain of
 * getParentWithin(rootNode) down to the contextNode, skipping the chain itself.
 */
public class PrecedingWildcardIterator extends NodeIteratorBase {
	private transient java.util.Vector nodes;
	private transient java.util.Iterator iterator;
	private transient MinetraNode boundary;
	public PrecedingWildcardIterator() throws XPathException {super();}

	public MinetraNode firstNode() throws XPathException {
		return firstMatch();
	}

	/** Answer the first node which matches the criteria of the iterator,
	* buffer the remaining chain for the following calls of nextNode. */
	public MinetraNode firstMatch() throws XPathException {
		// Cheap exit when the context node is the root node.
		if (contextNode.equals(rootNode)) {
			currentNode = null;
			return currentNode;}

		// The sentinel is the referenced node for types 301 and 302, getOwnerElementImpl for type 2,
		// and the parent for type 202; for any other type it is the context node itself.
		MinetraNode sentinel;
		if (contextNode.getNodeType() == 301){
			sentinel = contextNode.getNodeRef();}
		else if (contextNode.getNodeType() == 302){
			sentinel = contextNode.getPosition().getNodeRef();}
		else if (contextNode.getNodeType() == 2){
			sentinel = (MinetraNode) ((AttrImpl) contextNode).getOwnerElement();}
		else if (contextNode.getNodeType() == 202) {
			sentinel = (MinetraNode)contextNode.getParentNode();}
		else {sentinel = contextNode;}

		// A sentinel equal to rootNode has no chain above it, so nothing is returned.
		if (sentinel.equals(rootNode)) {
			currentNode = null;
			return currentNode;}

		currentNode = sentinel;
		nodes = new java.util.Vector();

		// The chain is reversed so its far end comes first, and each later entry serves as the
		// boundary for the walk below the entry before it.
		while(currentNode != null) {
			nodes.insertElementAt(currentNode, 0);
			currentNode = (MinetraNode)currentNode.getParentWithin(rootNode);}

		count = 0;
		iterator = nodes.iterator();
		if(iterator.hasNext()){
			currentNode = (MinetraNode)iterator.next();}
		// Between two consecutive chain nodes, nodes are visited in pre-order from the first child
		// of the earlier one until the boundary. Only type 1 nodes are returned, and chain nodes
		// are never returned.
		while(iterator.hasNext()) {
			boundary = (MinetraNode)iterator.next();
			currentNode = (MinetraNode)currentNode.getFirstChild();
			// Each boundary must be reachable from that first child through successor.
			while(!boundary.equals(currentNode)){
				if(currentNode.getNodeType() == 1){
					// count starts from the full total given by lastPosition and is lowered by one
					// for each later node.
					count = lastPosition();
					return currentNode;}
				else{
				currentNode = successor(currentNode);}
				}
					currentNode = boundary;}
		currentNode = null; return currentNode;
	}

	public MinetraNode nextNode() throws XPathException {
		// This continues from the last returned node with the boundary and iterator that
		// firstMatch left, so it must follow a firstMatch that returned a node.
		currentNode = successor(currentNode);
		while(!boundary.equals(currentNode)){
				if(currentNode.getNodeType() == 1){
					--count;
					return currentNode;}
				else{
				currentNode = successor(currentNode);}
			}
		currentNode = boundary;
		while(iterator.hasNext()){
				boundary = (MinetraNode)iterator.next();
			currentNode = (MinetraNode)currentNode.getFirstChild();
			while(!boundary.equals(currentNode)){
				if(currentNode.getNodeType() == 1){
					--count;
					return currentNode;}
				else{
				currentNode = successor(currentNode);}
				}
				currentNode = boundary;}
		currentNode = null; return currentNode;
	}
	/** Caches the result for subsequent calls. */
	public int lastPosition() throws XPathException {
		if(cachedIndex != -1) {
			return cachedIndex;
		} else {
			// This repeats firstMatch's walk and counts type 1 nodes instead of returning them.
			if (contextNode.equals(rootNode)) {
			cachedIndex = 0;
			return cachedIndex;
		}
		cachedIndex = 0;
		MinetraNode s;
		if (contextNode.getNodeType() == 301){
			s = contextNode.getNodeRef();}
		else if (contextNode.getNodeType() == 302){
			s = contextNode.getPosition().getNodeRef();}
		else if (contextNode.getNodeType() == 2){
			s = (MinetraNode) ((AttrImpl) contextNode).getOwnerElement();}
		else if (contextNode.getNodeType() == 202) {
			s = (MinetraNode)contextNode.getParentNode();}
		else {s = contextNode;}

		if (s.equals(rootNode)) {
			cachedIndex = 0;
			return cachedIndex;}

		MinetraNode cNode = s;
		java.util.Vector chain = new java.util.Vector();

		while(cNode != null) {
			chain.insertElementAt(cNode, 0);
			cNode = (MinetraNode)cNode.getParentWithin(rootNode);
			}

		java.util.Iterator chainIterator =chain.iterator();
		if(chainIterator.hasNext()){
				cNode = (MinetraNode)chainIterator.next();
			}
		while(chainIterator.hasNext()){
				MinetraNode cSentinel = (MinetraNode)chainIterator.next();
				cNode = (MinetraNode)cNode.getFirstChild();
					while (!cSentinel.equals(cNode)){
							if(cNode.getNodeType() == 1){
							 ++cachedIndex;
							 	} cNode = successor(cNode);}
			cNode = cSentinel;}
		return cachedIndex;
			}
	}
	/** Find the successor of aNode. */
	private MinetraNode successor(MinetraNode aNode) throws XPathException {
		// Pre-order step: take the first child if there is one, otherwise the next sibling of this
		// node or of the nearest node up the getParentWithin chain. The result is null once
		// rootNode is reached.
		if(aNode.hasChildNodes()) {
			return (MinetraNode)aNode.getFirstChild();
		}
		while(!aNode.equals(rootNode)) {
			if(aNode.getNextSibling() != null) {
				return (MinetraNode)aNode.getNextSibling();
			}
			aNode = (MinetraNode)aNode.getParentWithin(rootNode);
		}
		return null;
	}
	/** Build a new instance of this iterator without setting its context. */
	public NodeIteratorBase cloneIterator() throws XPathException {
		return new PrecedingWildcardIterator();
	}
}
