/*
 * Adapts an index key iterator to term enumeration: each nextTerm call advances the iterator and
 * caches the key as the current term name, so getName returns null before the first call.
 */
package minetra;

import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;

/**
 * Iterate over all the index keys.
 */
public final class IndexKeyIterator extends TermEnumeration implements Cloneable
{
	private MinetraIndexKeyIteratorIf keyIterator;

	private String currentKey;

	private int nodeCount;

	public IndexKeyIterator(MinetraIndexKeyIteratorIf iterator)
	{
		keyIterator = iterator;
	}

	public boolean nextTerm()
	{
		if (keyIterator.hasNext())
		{
			// Keys are cast to String, so any other key type fails with ClassCastException.
			currentKey = (String) keyIterator.next();
			nodeCount = keyIterator.getNodes().size();
			return true;
		}
		else
		{
			return false;
		}
	}

	public String getName()
	{
		return currentKey;
	}

	public Object clone() throws CloneNotSupportedException
	{
		throw new UnsupportedOperationException();
	}
}
