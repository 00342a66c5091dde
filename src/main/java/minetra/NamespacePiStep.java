package minetra;

/**
 * Always matches no nodes.
 */ 
public class NamespacePiStep extends NameEntry {
 	
 	/**
 	 * Takes only a name; firstMatch, nextNode and lastPosition never look at it.
 	 */
 	public NamespacePiStep(String name) throws XPathException {super(name);}

  public MinetraNode firstNode() throws XPathException {return firstMatch();}

  /**
   * Reset the iterator to get the first matching node. There never is one.
   */
	public MinetraNode firstMatch() throws XPathException {
		count = 0;
		currentNode = null;
		return currentNode;
	}

  /**
   * Advance to the next matching node in the document.
   * @returns Always null, as there are no matches.
   */
	public MinetraNode nextNode() throws XPathException {
		currentNode = null;
		return currentNode;
	}

  /**
   * Number of nodes in this step, which is always zero.
   */
	public int lastPosition() throws XPathException {
		// Sets the cached count to zero so it matches the empty result.
		cachedIndex = 0;
		return cachedIndex;
	}

  public NodeIteratorBase cloneIterator() throws XPathException {
  	// The clone keeps only the name and carries no iteration state.
  	return new NamespacePiStep(value);
  }

}
