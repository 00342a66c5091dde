package minetra;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The metadata of a library child: a persistent hash map from key strings to value strings. The
 * record (see PagedValueNode) holds the number of buckets, the number of entries and the bucket
 * array; each bucket is a chain of AttributeEntry records linked by their next reference.
 */
public final class HashedStringMap extends PagedValueNode {

    /** Number of buckets of a new table; the table doubles when it holds twice as many entries. */
    private static final int INITIAL_BUCKETS = 32;

    public HashedStringMap(PageHandle page, int slot) {
        super(page, slot);
    }

    public static HashedStringMap forSlot(PageHandle page, int slot) {
        return new HashedStringMap(page, slot);
    }

    public static HashedStringMap forPageSlot(PageHandle page, int slot) {
        return new HashedStringMap(page, slot);
    }

    public static HashedStringMap openTyped(PageHandle page, int slot, int type) {
        return new HashedStringMap(page, slot);
    }

    /**
     * The library child that owns this map.
     */
    public AbstractLibraryNode getOwnerNode() {
        return getOwnerLibraryNode();
    }

    public int getTableSize() {
        return getValue();
    }

    public AttributeEntry getBucket(int index) {
        return getElement(index);
    }

    public void setBucket(int index, AttributeEntry entry) {
        set(index, entry);
    }

    /**
     * The number of entries.
     */
    public int size() {
        return getSecondInt();
    }

    public void setSize(int size) {
        setSecondInt(size);
    }

    public MetadataIterator iterator() {
        return new MetadataIterator(this);
    }

    private static int bucketOf(String key, int tableSize) {
        return (key.hashCode() & 0x7fffffff) % tableSize;
    }

    /**
     * The entry with the given key, or null.
     */
    public AttributeEntry getEntry(String key) {
        int tableSize = getTableSize();
        if (tableSize == 0 || key == null) {
            return null;
        }
        for (AttributeEntry e = getBucket(bucketOf(key, tableSize)); e != null; e = e.getNext()) {
            if (key.equals(e.getKeyString())) {
                return e;
            }
        }
        return null;
    }

    public boolean containsKey(String key) {
        return getEntry(key) != null;
    }

    public boolean containsEntry(Map.Entry entry) {
        Object key = entry.getKey();
        if (!(key instanceof String)) {
            return false;
        }
        AttributeEntry e = getEntry((String) key);
        return e != null && e.equals(entry);
    }

    /**
     * Set the value of the key, adding an entry when there is none.
     *
     * @param versionable whether a new entry belongs to the metadata that versions record
     * @return the previous value, or null when the key was not there
     */
    public String put(String key, String value, AbstractLibraryNode libraryChild, boolean versionable) {
        AttributeEntry e = getEntry(key);
        if (e != null) {
            return e.updateValue(value);
        }
        int tableSize = getTableSize();
        if (tableSize == 0) {
            tableSize = INITIAL_BUCKETS;
            ensureCapacity(tableSize);
            setValue(tableSize);
        } else if (size() >= 2 * tableSize) {
            tableSize = rehash(2 * tableSize);
        }
        e = AttributeEntry.createEntry(libraryChild, key, value);
        e.setFlagValue(versionable);
        int bucket = bucketOf(key, tableSize);
        e.setNext(getBucket(bucket));
        setBucket(bucket, e);
        setSize(size() + 1);
        libraryChild.updateIndexes(e, true);
        return null;
    }

    /**
     * Remove the entry that equals the given one (same key and value).
     *
     * @return true when it was there
     */
    public boolean removeEntry(Map.Entry entry, AbstractLibraryNode libraryChild) {
        for (MetadataIterator it = iterator(); it.hasNext(); ) {
            if (it.nextEntry().equals(entry)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Spread the entries over a table of the given number of buckets.
     */
    private int rehash(int newTableSize) {
        int oldTableSize = getTableSize();
        List<AttributeEntry> entries = new ArrayList<AttributeEntry>();
        for (int i = 0; i < oldTableSize; i++) {
            for (AttributeEntry e = getBucket(i); e != null; e = e.getNext()) {
                entries.add(e);
            }
            setBucket(i, null);
        }
        ensureCapacity(newTableSize);
        setValue(newTableSize);
        for (int i = 0; i < entries.size(); i++) {
            AttributeEntry e = entries.get(i);
            int bucket = bucketOf(e.getKeyString(), newTableSize);
            e.setNext(getBucket(bucket));
            setBucket(bucket, e);
        }
        return newTableSize;
    }

    /**
     * Copy the metadata of one library child to another, replacing values of equal keys.
     */
    public static void copyEntries(AbstractLibraryNode source, AbstractLibraryNode target) {
        HashedStringMap from = source.getMetadataMap();
        if (from == null || from.size() == 0) {
            return;
        }
        HashedStringMap to = target.getMetadataMap();
        if (to == null) {
            to = PagedValueNode.allocate(target);
            target.setMetadataMap(to);
        }
        for (MetadataIterator it = from.iterator(); it.hasNext(); ) {
            AttributeEntry e = it.nextEntry();
            to.put(e.getKeyString(), e.getValueString(), target, e.getFlagValue());
        }
    }

    /**
     * The value of the key, or null.
     */
    public String getValue(String key) {
        AttributeEntry e = getEntry(key);
        return e == null ? null : e.getValueString();
    }

    public boolean hasValue(String key, String value) {
        AttributeEntry e = getEntry(key);
        if (e == null) {
            return false;
        }
        String v = e.getValueString();
        return value == null ? v == null : value.equals(v);
    }

    /**
     * Remove the entry of the key.
     *
     * @return the value it had, or null when the key was not there
     */
    public String remove(String key, AbstractLibraryNode libraryChild) {
        for (MetadataIterator it = iterator(); it.hasNext(); ) {
            AttributeEntry e = it.nextEntry();
            if (key.equals(e.getKeyString())) {
                String old = e.getValueString();
                it.remove();
                return old;
            }
        }
        return null;
    }
}
