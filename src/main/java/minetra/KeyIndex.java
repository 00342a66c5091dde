package minetra;

import com.minetra.error.MinetraException;

/**
 * An index entry whose keys are kept in a tree of the session.
 *
 */
public final class KeyIndex extends BTreeEntry    
{
    public KeyIndex(PageHandle page, int slot)
    {
        super(page, slot);
    }

    /**
     * Creates a new index attached to the given owner document, using the segment provided with
     * keys adhering to keytype.
     */
    public static KeyIndex create(AbstractNodeDocument owner, AbstractSegment segment, 
        int keytype, int valuetype, int valuesize, int options)
    {
        // Create a new index
        AbstractSession session = owner.getSession();
        // The root page is allocated before the entry that refers to it is created.
        long rootpage = session.createIndex(segment, valuesize, options);

        return BTreeEntry.createEntry(owner, 1, rootpage, 
            keytype, valuetype, valuesize);
    }

    /**
     * Gets the root of this index.
     */
    public CompositeKeyPart createKeyPart(int keytype)
    {
        return IndexSlot.create(getOwningDocument(), keytype);
    }

    /**
     * Sets the root of this index.
     */
    public void setRootNode(CompositeKeyPart value)
    {
        setValue((IndexSlot) value);
    }

    /**
     * Generates an internal key, consisting of the key and value.
     */
    public byte[] encodeEntry(Object key, Object value, boolean checkSize) 
    {
        int keylen = getKeyLength(key);
        int valuelen = getValueSize();
        // Layout: the key bytes, one byte at keylen that is not written here, then the value bytes
        // from keylen + 1.
        int totallen = keylen + valuelen + 1;

        if( checkSize )
        {
            int pagesize = getSession().getPageSize();
            // Key, value and separator together may take at most half of a page less 128 bytes; a
            // 4096-byte page allows 1984.
            int maxkeylen = (pagesize - 128) / 2;
            if( totallen > maxkeylen )
            {
                throw new MinetraException(MinetraException.INDEX_KEY_TOO_LARGE, new Object[] {key, new Integer(maxkeylen)});
            }
        }

        byte key0[] = new byte[totallen];
        writeKeyAt(key0, 0, key);
        writeValue(key0, keylen + 1, value);

        return key0;

    }

    private AbstractRecordStore openIndex()
    {
        long treeId = getRootPageId();
        return getSession().getTree(treeId);
    }

    /**
     * Encodes the key and value, checking the key size, and passes them to the tree.
     */
    public boolean storeEntry(Object key, Object value, boolean unique)
    {
        // The size limit is enforced only on this path; deleteEntry encodes without the check.
        byte key0[] = encodeEntry(key, value, true);
        return openIndex().containsKey(key0);
    }

    /**
     * Removes the key/value combination from the tree.
     */
    public boolean deleteEntry(Object key, Object value)
    {
        // No size check on removal, so a key over the limit is still encoded and passed to
        // removeKey.
        byte key0[] = encodeEntry(key, value, false);
        return openIndex().removeKey(key0);
    }

    public void removeValuesOf(Object key)    
    {
    }

    public void removeValuesUnderPrefix(Object key)
    {
    }

    public IndexKeyIteratorBase search(Object start, Object end, 
        boolean startPrefix, boolean endPrefix, 
        boolean         startExclusive, 
        boolean         endExclusive, 
        boolean             descending)
    {
        byte min[] = toKeyBytes(start);
        // The bytes are reused only when both bounds are the same object; equal but distinct
        // objects are encoded twice.
        byte max[] = ((end == start) ? min : toKeyBytes(end));
 
        KeyIterator iterator = openIndex().openScan(min, max, 
                startPrefix, endPrefix, 
                startExclusive, endExclusive, descending);
        if( iterator == null )
        {
            return new EmptyIndexKeyIterator();
        }
        else
        {
            return new ConcurrentIndexKeyIterator(iterator);
        }
    }

    public BaseNodeIterator openIterator(Object key, int lockType)
    {
        // The search key holds only the key bytes, with no separator or value, unlike encodeEntry.
        int searchKeylen = getKeyLength(key);
        byte searchKey[] = new byte[searchKeylen];
        writeKeyAt(searchKey, 0, key);

        // Open the iterator
        KeyValueCursor iterator = openIndex().openValueCursor(searchKey, lockType);
        if( iterator == null )
        {
            return new EmptyIterator();
        }
        else
        {
            return new ConcurrentIndexNodeIterator(iterator, lockType);
        }
    }

    /**
     * Returns a creator that fills this index from the sorted keys.
     */
    public PairCallback openCursor(boolean unique)
    {
        return new ConcurrentIndexCreator(unique);
    }

    /**
     * Deletes this index.
     */
    public void delete()
    {
        AbstractRecordStore index = openIndex();
        // The tree is flushed before the entry itself is deleted.
        index.flush();

        super.delete();
    }

    private final class ConcurrentIndexCreator
        extends ExternalKeySorter
    {
        public ConcurrentIndexCreator(boolean unique)
        {
            super(KeyIndex.this);
        }

        public long allocateRootPage()
        {
            // Keys are loaded into the existing root page, not a new one.
            return KeyIndex.this.getRootPageId();
        }

        public void populateHeap(byte[][] heap, int[] slots)
        {
            AbstractRecordStore index = KeyIndex.this.openIndex();

            // The loop runs at least once, so heap[0] must hold a record on entry. Each record is
            // a 2-byte length followed by the key bytes.
            do
            {
                int offset = slots[0];
                byte data[] = heap[0];
                int len = PageHandle.readShort(data, offset);

                byte key[] = new byte[len];
                System.arraycopy(data, offset + 2, key, 0, len);

                // add key to index
                index.containsKey(key);

                // move forward
                advanceHeap(heap, slots, 0);
            } while( heap[0] != null );
        }
    }

    private final class ConcurrentIndexNodeIterator 
        extends BaseNodeIterator
    {
        private final KeyValueCursor nodeIterator;
        
        public ConcurrentIndexNodeIterator(KeyValueCursor iterator, int lockType)
        {
            super(lockType);
            this.nodeIterator = iterator;
        }

        public boolean hasNext()
        {
            return nodeIterator.hasNext(getLockType());
        }

        public int size()
        {
            return nodeIterator.count();
        }

        public Object nextRaw()
        {
            byte data[] = nodeIterator.next(getLockType());
            // Each record's value is decoded from offset 0 with this iterator's lock type.
            return readValue(data, 0, getLockType());
        }
    }

    private final class ConcurrentIndexKeyIterator 
        extends IndexKeyIteratorBase
    {
        private final KeyIterator keyIterator;
        
        public ConcurrentIndexKeyIterator(KeyIterator iterator)
        {
            this.keyIterator = iterator;
        }

        public boolean hasNext()
        {
            return keyIterator.hasNext();
        }

        public Object next()
        {
            byte next[] = keyIterator.next();
            return readKeyAt(next, 0, next.length);
        }

        public BaseNodeIterator getNodesAt(int lockType)
        {
            // The node iterator is opened on the key last returned by next, under the given lock
            // type.
            return new ConcurrentIndexNodeIterator(keyIterator.lockCurrent(lockType), lockType);
        }
    }
}
