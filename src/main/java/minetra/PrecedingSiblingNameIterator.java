package minetra;

/**
 * PrecedingSiblingNameIterator returns the first and next named result on the preceding-sibling
 * axis, in XPath reverse document order.
 */
public class PrecedingSiblingNameIterator extends NameEntry {

	public PrecedingSiblingNameIterator(PrefixedName name) throws XPathException {
		super(name);
	}

 	//NodeIterator

	/**
	 * Skip to the first matching node from the root of this iterator's nodeset
	 */
	public MinetraNode firstNode() throws XPathException {
		return firstMatch();
	}

	/**
	 * Skip to the first matching node from the root of this iterator's nodeset
	 */
	public MinetraNode firstMatch() throws XPathException {
		// The name ids must be assigned from the context node's name base before any comparison.
		assignNameIds(contextNode.getNameBase());
		count = 0;
		// Node type 2 is an attribute. For this type and for types 202, 301 and 302 the result is
		// always empty.
		if (contextNode.getNodeType() == 2 || contextNode.getNodeType() == 202
				|| contextNode.getNodeType() == 301 || contextNode.getNodeType() == 302 ){

            // an attribute by definition has no preceding nodes
			currentNode = null;
			return currentNode;
		}
   		if (contextNode.equals(rootNode)) {
       		//defined to have no preceding nodes below root
       		currentNode = null;
       		return currentNode;
       	}
		// Walks forward through siblings toward the context node. The first match takes count =
		// lastPosition(), so count runs down as nextNode moves on. For example, with 3 counted
		// siblings the count goes 3, 2, 1.
		currentNode = (MinetraNode)contextNode.getParentWithin(rootNode).getFirstChild();
		
		//walk until the context node is reached
		while(!contextNode.equals(currentNode)){
			if( currentNode.getNodeType()==1
					&& ((ElementImpl)currentNode).getLocalNameCode() == nameLocalCode
					&& ((ElementImpl)currentNode).getNamespaceCode() == nameUriCode ){
				//a match at minimum, set count for positional predicate
				count = lastPosition();
				return currentNode;
			} else {
				currentNode = (MinetraNode)currentNode.getNextSibling();
			}
		};

		//not found
		currentNode = null;
		return currentNode;
	}

	/**
	 * Skip to the next matching node
	 */
	public MinetraNode nextNode()  throws XPathException {
		// Continues from the last match. It must follow a firstMatch that returned a node.
		currentNode = (MinetraNode)currentNode.getNextSibling();
		
		//walk until the context node is reached
		while(!contextNode.equals(currentNode)){
			if( currentNode.getNodeType()==1
					&& ((ElementImpl)currentNode).getLocalNameCode() == nameLocalCode
					&& ((ElementImpl)currentNode).getNamespaceCode() == nameUriCode ){
				//one more of our kind found, update count for positional predicate
				--count;
				return currentNode;
			} else {
				currentNode = (MinetraNode)currentNode.getNextSibling();
			}
		};

		//not found
		currentNode = null;
		return currentNode;
	}

	/**
	 * A cachedIndex of -1 means not yet computed. Later calls return the cached value until it is
	 * reset.
	 */
	public int lastPosition() throws XPathException {
		if (cachedIndex != -1) {
			return cachedIndex;
		} else {
			cachedIndex = 0;
		}
		if (contextNode.getNodeType() == 2  || contextNode.getNodeType() == 202
				|| contextNode.getNodeType() == 301 || contextNode.getNodeType() == 302 ){

            // an attribute by definition has no preceding nodes
			return cachedIndex;
		}

		//defined to have no preceding nodes below root
		if (contextNode.equals(rootNode)) {
			return cachedIndex;    
       	}

		// The codes are looked up in the context node's name base on each computation.
		final int localNameCode = contextNode.getNameBase().codeFor(name.getLocalName());
		final int namespaceUriCode = contextNode.getNameBase().codeFor(name.getNamespaceUri());

		// Counts element siblings before the context node that pass the id comparison below,
		// walking back to the first child.
		MinetraNode cNode = (MinetraNode)contextNode.getPreviousSibling();

		while (cNode != null) {
			if(cNode.getNodeType() == 1){
				if( ((ElementImpl)cNode).getLocalNameCode() == localNameCode
						&& ((ElementImpl)cNode).getNamespaceCode() == namespaceUriCode ){

					//correct name and namespace
					++cachedIndex;
				}
			}
			cNode = (MinetraNode)cNode.getPreviousSibling();
		}

		return cachedIndex;
	}

	public NodeIteratorBase cloneIterator() throws XPathException {
		return new PrecedingSiblingNameIterator(name);
	}

}
