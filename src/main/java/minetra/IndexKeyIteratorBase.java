package minetra;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;

/**
 * Iterates over the keys of an index; the nodes stored under the key last returned by next are
 * read through getNodesAt.
 */
public abstract class IndexKeyIteratorBase implements MinetraIndexKeyIteratorIf
{
    /**
     * The nodes of the key last returned by next, locked with the given lock type.
     */
    public abstract BaseNodeIterator getNodesAt(int lockType);

    /**
     * The nodes of the key last returned by next, with lock type 0 as the index lookups by key use.
     */
    public MinetraNodeIteratorIf getNodes()
    {
        return getNodesAt(0);
    }
}
