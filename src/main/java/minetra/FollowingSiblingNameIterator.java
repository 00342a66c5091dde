package minetra;

/**
 * FollowingSiblingNameIterator returns the first and next results in the following-sibling axis
 */
public class FollowingSiblingNameIterator extends NameEntry {

	public FollowingSiblingNameIterator(PrefixedName name) throws XPathException {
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
		// Type 2 (attribute) and type 202 give an empty result.
		if(contextNode.getNodeType() == 2
				|| contextNode.getNodeType() == 202){
        	//attributes do not have siblings.
			currentNode = null;
			return currentNode;
		}

		if (contextNode.equals(rootNode)) {
        	//defined to have no following nodes below root
        	currentNode = null;
        	return currentNode;
        }
        // Scans forward to the first element whose namespace and local-name ids equal the assigned
        // ones. count becomes 1 on a hit, and the result is null if there is none.
        currentNode = (MinetraNode)contextNode.getNextSibling();
        while(currentNode != null){
            if( currentNode.getNodeType()==1
					&& ((ElementImpl)currentNode).getLocalNameCode() == nameLocalCode
					&& ((ElementImpl)currentNode).getNamespaceCode() == nameUriCode ){
				//a match at minimum
				++count;
				break;
			}
            currentNode = (MinetraNode)currentNode.getNextSibling();
		}

		return currentNode;
	}
			
	/**
	 * Skip to the next matching node
	 */
	public MinetraNode nextNode() throws XPathException{
		// Each further result is the element ancestor of the previous one. count rises by one per
		// result.
		currentNode = (MinetraNode)currentNode.getNextSameNameSibling();
		if( currentNode != null ){
            ++count;
		}
		return currentNode;
	}

	public int lastPosition() throws XPathException {
		// A cachedIndex of -1 means not yet computed.
		if (cachedIndex != -1) {
			return cachedIndex;
		} else {
			cachedIndex = 0;
		}
		if(contextNode.getNodeType() == 2 ||
			contextNode.getNodeType() == 202){
        	//no followings
        	return cachedIndex;
        }

		//defined to have no siblings below root
        if (contextNode.equals(rootNode)) {
            return cachedIndex;    
        }
		
		final int localNameCode = contextNode.getNameBase().codeFor(name.getLocalName());
		final int namespaceUriCode = contextNode.getNameBase().codeFor(name.getNamespaceUri());

		// The first loop finds the starting sibling. The second loop follows the same
		// getNextSameNameSibling chain as nextNode, and counts the start as well.
		MinetraNode cNode = (MinetraNode)contextNode.getNextSibling();

		while (cNode != null) {
			if(cNode.getNodeType() == 1){
				if( (((ElementImpl)cNode).getLocalNameCode() == localNameCode)
					&&  (((ElementImpl)cNode).getNamespaceCode() == namespaceUriCode) ){

					//at least one, a correct name/namespace
					break;
				}
			}
			cNode = (MinetraNode)cNode.getNextSibling();
		}

		while (cNode != null) {
			++cachedIndex;
			cNode = (MinetraNode)cNode.getNextSameNameSibling();
		}

		return cachedIndex;
	}

	public NodeIteratorBase cloneIterator() throws XPathException {
		return new FollowingSiblingNameIterator(name);
	}
	
}
