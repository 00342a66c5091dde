/*
 * Iterator over no nodes: size is zero, hasNext is always false, and nextRaw always throws.
 */
package minetra;

import java.util.NoSuchElementException;

public final class EmptyIterator extends BaseNodeIterator {
	public EmptyIterator() {
		super(0);
	}

	public Object nextRaw() {
		throw new NoSuchElementException();
	}

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public int size() {
		return 0;
	}
}
