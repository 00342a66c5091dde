/*
 * Presents a MinetraLocationIteratorIf as a NodeIteratorBase: nodes come from the wrapped iterator
 * one by one, cast to MinetraNode, lastPosition is its size, and the set is marked not cacheable.
 */
package minetra;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.error.MinetraException;

public class LocationIteratorNodeSet extends NodeIteratorBase
{
	private MinetraLocationIteratorIf iterator;
	
	public LocationIteratorNodeSet(MinetraLocationIteratorIf iterator)
		throws XPathException
	{
		this.iterator = iterator;
		cacheable = false;
	}
	
	public MinetraNode firstNode() throws XPathException
	{
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "unexpected call to MinetraLocationIteratorIf.getMin()");
	}
	
	public MinetraNode firstMatch() throws XPathException
	{
		return nextNode();
	}
	
	public MinetraNode nextNode() throws XPathException
	{
		// Null marks the end once the wrapped iterator is exhausted.
		return iterator.hasNext() ? (MinetraNode) iterator.next() : null;
	}
	
	public int lastPosition() throws XPathException
	{
		return iterator.size();
	}
	
	public NodeIteratorBase cloneIterator() throws XPathException
	{
		// The copy shares the same iterator object, so both advance together.
		return new LocationIteratorNodeSet(iterator);
	}
}
