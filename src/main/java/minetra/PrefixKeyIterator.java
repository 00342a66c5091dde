/*
 * Narrows a delegate index-key iterator to keys whose string starts with a prefix. A keyIndex of
 * -1 uses the key itself; any other index picks that element of a list key. hasNext buffers one
 * match ahead, next hands it out, and getNodes then reads the delegate's nodes for it.
 */
package minetra;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;

import java.util.List;
import java.util.NoSuchElementException;

public final class PrefixKeyIterator implements MinetraIndexKeyIteratorIf{
	private final String prefix;
	private final MinetraIndexKeyIteratorIf delegate;
	private final int keyIndex;
	private Object current = null;
	private Object lookahead = null;
	
	public PrefixKeyIterator(final String prefix, final MinetraIndexKeyIteratorIf delegate, final int keyIndex) {
		this.prefix = prefix;
		this.delegate = delegate;
		this.keyIndex = keyIndex;
	}
	
	/**
	 * Reads exactly one delegate key per call, so the first key that fails the prefix test ends
	 * the iteration instead of being skipped. The selected key must be a String.
	 */
	private Object findNextMatch() {
		if(delegate.hasNext()) {
			final Object key = delegate.next();
			final Object keyObject = keyIndex == -1 ? key : ((List)key).get(keyIndex);
			final String keyString = (String)keyObject;
			if(keyString.startsWith(prefix)) return key;
		}
		return null;
	}
	
	public boolean hasNext() {
		if(lookahead==null) {
			lookahead = findNextMatch();
		}
		return lookahead != null;
	}

	public Object next() {
		if (!hasNext()) throw new NoSuchElementException();
		current = lookahead;
		lookahead = null;
		return current;
	}

	/**
	 * Call this after next and before the next hasNext, because hasNext moves the delegate on to
	 * the following key.
	 */
	public MinetraNodeIteratorIf getNodes() {
		if (current == null) throw new IllegalStateException();
		return delegate.getNodes();
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
