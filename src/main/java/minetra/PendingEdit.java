package minetra;

/**
 * A key/value edit that links to the next edit of a chain.
 */
public class PendingEdit extends PendingEditRecord
{
    public PendingEdit(PageHandle page, int slot)
    {
	super(page, slot);
    }

    /**
     * @return A new PendingEdit for the key and value, followed by next.
     */

    public static PendingEdit createEdit(AbstractLibraryNode lc, String key, String value, boolean isDelete,
            PendingEdit next)
    {
	PendingEdit edit = create(lc, key, value, isDelete);
	edit.setNext(next);
	return edit;
    }

    public void delete()
    {
	// The rest of the chain is deleted first, recursively. A long chain recurses once per edit.
	PendingEdit next = getNext();
	if (next != null)
	    next.delete();
	super.delete();
    }

    /**
     * Copies this edit and the rest of its chain for the given library node.
     */

    public PendingEdit copyChain(AbstractLibraryNode lc)
    {
	// The copy is built recursively, so the new chain shares no edits with this one.
	PendingEdit edit = create(lc, getKey(), getValue(), isDelete());
	PendingEdit next = getNext();
	if (next != null)
	    edit.setNext(next.copyChain(lc));
	return edit;
    }

    /** The next edit of the chain. */
    public PendingEdit getNext()
    {
	return getNextEdit();
    }

    /** Whether the edit deletes its key. */
    public boolean isDelete()
    {
	return getIsDelete();
    }
}
