/*
 * Iterates over an array of iterators one after another, yielding each element of the first, then
 * of the second, and so on; null entries are skipped.
 */
package minetra;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ChainedIterator<T> implements Iterator<T> {
	private final Iterator<T>[] iterators;
	private int index;

	public ChainedIterator(Iterator<T>... iterators) {
		this.iterators = iterators;
	}

	@Override
	public boolean hasNext() {
		// Moves index past null or exhausted iterators, so after a true result index points at the
		// iterator that next() reads from.
		while (index < iterators.length) {
			if (iterators[index] != null && iterators[index].hasNext()) {
				return true;
			}

			++index;
		}

		return false;
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		return iterators[index].next();
	}

	@Override
	public void remove() {
		if (index >= iterators.length || iterators[index] == null) {
			throw new IllegalStateException();
		}

		iterators[index].remove();
	}

}
