package minetra;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;

/**
 * Abstract base class for MinetraNodeIteratorIf implementations.
 */
public abstract class BaseNodeIterator 	
		implements MinetraNodeIteratorIf
{

	private final int lockType;

	/**
	 * Returns the next element of the iteration.
	 */
	public abstract Object nextRaw();
	
	/**
	 * @param lockType lock type of the nodes returned by next()
	 */
	public BaseNodeIterator(int lockType)  {
		this.lockType = lockType;
	}

	public int getLockType() {
		return this.lockType;
	}

	/**
	 * nextRaw must return DomNode objects or null; anything else makes this cast fail.
	 */
	public final DomNode next() {
		return (DomNode)nextRaw();
	}

	/**
	 * Final, so no subclass can support removal.
	 */
	public final void remove() {
		throw new UnsupportedOperationException();
	}

}
