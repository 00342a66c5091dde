package minetra;

/**
 * A B-tree of byte keys, opened by its root page: PageBTree on the local engine, BTreeAccessor
 * through a remote session. Sessions open one with getTree(rootPage).
 */
public abstract class AbstractRecordStore {

    /**
     * @return true when the tree holds the key
     */
    public abstract boolean containsKey(byte[] searchKey);

    /**
     * @return true when the key was in the tree and is removed
     */
    public abstract boolean removeKey(byte[] searchKey);

    /**
     * Iterate over the keys from min to max (null for no bound), in descending order when desc
     * is set; a keepprefix flag makes its bound match every key that starts with it.
     */
    public abstract KeyIterator openScan(byte[] min, byte[] max, boolean minkeepprefix,
            boolean maxkeepprefix, boolean lowExclusive, boolean highExclusive, boolean desc);

    /**
     * Open a cursor on the key, taking locks of the given type.
     */
    public abstract KeyValueCursor openValueCursor(byte[] searchKey, int lockType);

    /**
     * Fill the iterator's next batch of keys.
     */
    public abstract void seekNextKey(KeyIterator iterator);

    /**
     * Move the cursor to its next key.
     */
    public abstract void loadNextValue(KeyValueCursor iterator, int lockType);

    public abstract void flush();
}
