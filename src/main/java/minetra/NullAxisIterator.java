package minetra;

/**
 * NullAxisIterator returns nothing
 */
public class NullAxisIterator extends NameEntry {

	public NullAxisIterator(PrefixedName name) throws XPathException {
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
		// Resets the position state so this iterator always reads as empty.
		count = 0;
		return currentNode = null;
	}
   
	/**
	 * Skip to the next matching node
	 */
	public MinetraNode nextNode() throws XPathException {
		return currentNode = null;
	}

	public int lastPosition() throws XPathException {
		// The last position is always 0 and is stored in the cache.
		return cachedIndex = 0;
		}

	/**
	 * The clone keeps only the name, and no state.
	 */
	public NodeIteratorBase cloneIterator() throws XPathException {
		return new NullAxisIterator(name);
		}
   
}
