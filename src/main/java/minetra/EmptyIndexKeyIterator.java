/*
 * An index key iterator that yields nothing: hasNext is always false, next throws, and getNodesAt
 * refuses every call.
 */
package minetra;

import java.util.NoSuchElementException;

public final class EmptyIndexKeyIterator extends IndexKeyIteratorBase {

	public EmptyIndexKeyIterator() {
	}

	public BaseNodeIterator getNodesAt(int space) {
		throw new IllegalStateException();
	}
 
	public boolean hasNext() {
		return false;
	}

	public Object next() {
		throw new NoSuchElementException();
	}
 
}
