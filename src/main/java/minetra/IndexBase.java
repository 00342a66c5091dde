/*
 * Provides the shared logic of an index whose storage is a B-tree or a key index, reached through
 * abstract getters and setters that subclasses implement. bindSegment picks the structure from
 * option bit 0x10, creates it in the segment, and stores it through setIndex. Writes go to
 * whichever structure bit 0x10 selects. Cursors, key iterators, node lookups, delete, lock,
 * segment and authority always go through getDelegate. Option bit 4 marks the index unique and bit
 * 1 marks it key sorted. All of these bits are read through getOptions.
 */
package minetra;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;

import org.w3c.dom.Node;

public abstract class IndexBase extends BaseIndex implements MinetraIndexIf
{

    /**
     * Structure that every read, cursor and maintenance call uses, whatever the options.
     */
    public abstract Index getDelegate();
    public abstract Index getBtree();

    public abstract void setIndex(Index btree);

    public abstract int getValueType();

    public abstract int getOptionBits();

    public abstract int getType();

    public IndexBase(PageHandle handle, int nid)
    {
        super(handle, nid);
    }

    /**
     * Attaches to the document first, then builds the backing index. Key type, value type, value
     * size and options come from overridable getters, so subclasses fix the layout before this
     * runs.
     */
    public void bindSegment(AbstractNodeDocument document, AbstractSegment segment)
    {
        attachTo(document);
        int kt = getKeyType();
        int vt = getValueType();
        Index btree;
        int valueSize = getValueSize();
        int options = getOptions();
        // option bit 0x10 selects a key index instead of a plain B-tree
        if ((options & 0x10) == 0)
        {
            BTree btreeIndex = BTree.create(segment, kt, vt, valueSize);
            btreeIndex.setOwnerIndex(this);
            btree = btreeIndex;
        }
        else
        {
            btree = KeyIndex.create(document, segment, kt, vt, valueSize, options);
        }
        setIndex(btree);
        // Key type 12 also gets a path index from getPathSpec. With the default key type 0, this
        // branch runs only when a subclass overrides getKeyType.
        if (kt == 12)
        {
            PathStep pathSpec = getPathSpec();
            btree.addPathIndex(pathSpec);
        }
    }

    public int getKeyType()
    {
        return 0;
    }

    public int getValueSize()
    {
        return 8;
    }

    /**
     * Option bit 4; the flag is passed along on every store and when a cursor is opened.
     */
    public final boolean isUnique()
    {
        return ((getOptions() & 4) != 0);
    }

    /**
     * Writes go to the B-tree while bit 0x10 is clear and to the delegate while it is set, the
     * same bit bindSegment used to choose the structure. Example: options 0x14 send unique writes
     * through getDelegate.
     */
    private final Index getActiveIndex()
    {
        return (getOptions() & 0x10) == 0 ? getBtree() : getDelegate();
    }

    public final boolean put(Object key, Object value)
    {
        return getActiveIndex().storeEntry(key, value, isUnique());
    }

    public final boolean removeEntry(Object key, Object value)
    {
        return getActiveIndex().deleteEntry(key, value);
    }

    /**
     * When insert is true the pair is stored, otherwise it is removed; either way the underlying
     * index's boolean result is returned.
     */
    public final boolean update(Object key, Object value, boolean insert)
    {
        if (insert)
        {
            return put(key, value);
        }

        // remove
        return removeEntry(key, value);
    }

    /**
     * Defaults to the raw option bits. Overriding it changes uniqueness, the sort flag and the
     * structure choice together.
     */
    public int getOptions()
    {
        return getOptionBits();
    }

    public final PairCallback newCursor()
    {
        return getDelegate().openCursor(isUnique());
    }

    public MinetraIndexKeyIteratorIf openKeyIterator(Object start, Object stop, boolean disjunct, boolean preferIterator, boolean descending, boolean forUpdate, boolean startExcl)
    {
        return getDelegate().search(start, stop, disjunct, preferIterator, descending, forUpdate, startExcl);
    }

    public MinetraNodeIteratorIf iterateNodes(Object key, int flags)
    {
        return getDelegate().openIterator(key, flags);
    }

    public final MinetraNodeIteratorIf getNodesByKey(Object key)
    {
        return iterateNodes(key, 0);
    }

    public Node getNodeForKey(Object key, int flags)
    {
        return (Node) getDelegate().find(key, flags);
    }

    public final Node getNodeByKey(Object key)
    {
        return getNodeForKey(key, 0);
    }

    /**
     * Sorted when option bit 1 is set.
     */
    public boolean isKeySorted()
    {
        return BitFlags.hasFlags(getOptions(), 1);
    }

    /**
     * Wraps the string in double quotes as is, without altering its content; null is written as
     * the bare word null.
     */
    public void appendQuoted(StringBuffer sb, String str)
    {
        if (str == null)
        {
            sb.append("null");
        }
        else
        {
            sb.append("\"");
            sb.append(str);
            sb.append("\"");
        }
    }

    public void delete()
    {
        // The delegate is deleted before the base index's own delete runs.
        getDelegate().delete();
        super.delete();
    }

    public void lock(int flags)
    {
        getDelegate().setLockMode(flags);
    }

    public MinetraSegmentIf getSegment()
    {
        return getDelegate().getSegment();
    }

    public MinetraAuthorityIf getAuthority()
    {
        // The delegate itself serves as the authority.
        return getDelegate();
    }

    public abstract String toString();

}
