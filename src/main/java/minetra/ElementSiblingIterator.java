package minetra;

import org.w3c.dom.Node;

/**
 * Iterator over the element siblings that follow the context node.
 */

public class ElementSiblingIterator extends NodeIteratorBase {
  public ElementSiblingIterator() throws XPathException {
    super();
  }

  public MinetraNode firstNode() throws XPathException {
  	return firstMatch();
  }

  /**
   * Reset the iterator to get the first matching node. 
   * If it exists.
   */
  public MinetraNode firstMatch() throws XPathException {
		count = 0;
		// Attribute nodes and node type 202 have no following siblings here, so nothing matches.
		if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE ||
		 	contextNode.getNodeType() == 202) {
			currentNode = null;
			return currentNode;
		} else {
			// the siblings of the root are outside the tree
			if (contextNode.equals(rootNode)) {
				currentNode = null;
				return currentNode;
			}
			
			// Get the first following sibling that is an element.
			currentNode = (MinetraNode)contextNode.getNextSibling();
			while (currentNode != null) {
				if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
			    // count is the 1-based position of currentNode among the matches.
			    count++;
			    break;
				} else {
					currentNode = (MinetraNode)currentNode.getNextSibling();
				}
			}
			
			return currentNode;
		}
  }

  /**
   * Advance to the next matching node in the document.
   * @returns The next matching node or null if no more matches could be found.
   */
  public MinetraNode nextNode() throws XPathException  {
		// Only valid after a call that returned a node; once null is returned, currentNode is null
		// and this dereference throws.
		currentNode = (MinetraNode)currentNode.getNextSibling();
		
		while (currentNode != null) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
	    	count++;
	    	break;
			} else {
				currentNode = (MinetraNode)currentNode.getNextSibling();
			}
		}

    return currentNode;
  }

	 /**
	  * Number of element siblings that follow the context node. The result
	  * is cached.
    */
	public int lastPosition() throws XPathException {
		// -1 means not yet computed; nothing here sets it back, so the count assumes the context
		// node has not changed.
		if (cachedIndex != -1) return cachedIndex;

		cachedIndex = (int)0;
		if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE ||
		 	contextNode.getNodeType() == 202) {
			return cachedIndex;
		} else {
			// the siblings of the root are outside the tree
			if (contextNode.equals(rootNode)) {
				return cachedIndex;
			} else { 
	  		MinetraNode cNode;

		  	// Count the following siblings that are elements.
				cNode = (MinetraNode)contextNode.getNextSibling();
				
				while (cNode != null) {
					// Counts every following element sibling; e.g. text, element, comment, element
					// gives 2.
					if (cNode.getNodeType() == Node.ELEMENT_NODE) cachedIndex++;
					cNode = (MinetraNode)cNode.getNextSibling();	
				}
				
				return cachedIndex;
			}
		}
	}
	 
	public NodeIteratorBase cloneIterator() throws XPathException {
		// The clone is a fresh iterator with no context or position.
		return new ElementSiblingIterator();
	}
	
}
