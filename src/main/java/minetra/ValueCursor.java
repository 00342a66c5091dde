/*
 * Empty cursor over a string value: each navigation call resets its position state and returns
 * null, so callers see a sequence of length zero.
 */
package minetra;

/**
 * Iterator without nodes: every access returns null and the last position is
 * zero.
 */
public class ValueCursor extends NameEntry {

	public ValueCursor(String initialValue) throws XPathException {
		super(initialValue);
	}

	public MinetraNode firstNode() throws XPathException {
		return firstMatch();
	}

	public MinetraNode firstMatch() throws XPathException {
		count = 0;
		currentNode = null;
		return currentNode;
	}

	public MinetraNode nextNode() throws XPathException {
		currentNode = null;
		return currentNode;
	}

	public int lastPosition() throws XPathException {
		cachedIndex = 0;
		return cachedIndex;
	}

	public NodeIteratorBase cloneIterator() throws XPathException {
		// The copy keeps only the stored value.
		return new ValueCursor(value);
	}
}
