/*
 * Presents the metadata map of a library node as a set of its map entries. Every call fetches the
 * map again from the node, so the set always shows the node's current attributes. Additions and
 * removals go to the map together with the node, and additions also carry the versionable flag.
 */
package minetra;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * A set view of the entries in the node's metadata map. When the map is null, the set is
 * empty for size, contains, remove and iteration.
 */
public final class ChildAttributeSet extends AbstractSet
{
    /**
     * Node whose metadata map is viewed, and which is passed to the map on put and remove.
     */
    private final AbstractLibraryNode libraryChild;
    /**
     * Passed unchanged to every put made through this set.
     */
    private final boolean versionable;

    public ChildAttributeSet(AbstractLibraryNode libraryChild, boolean versionable)
    {
        this.libraryChild = libraryChild;
        this.versionable = versionable;
    }

    private HashedStringMap getAttributes()
    {
        return libraryChild.getMetadataMap();
    }

    public MetadataIterator createIterator()
    {
        HashedStringMap md = getAttributes();
        if (md == null) {
            return new MetadataIterator(null);
        }
        return md.iterator();
    }

    public int size()
    {
        HashedStringMap md = getAttributes();
        return md== null ? 0 : md.size();
    }

    public boolean contains(Object o)
    {
        if (o instanceof Map.Entry) {
            HashedStringMap md = getAttributes();
            if (md != null) {
                return md.containsEntry((Map.Entry)o);
            }
        }
        return false;
    }

    /**
     * Returns true unless the key was already present with an equal value. Example: with
     * colour=red already stored, adding colour=red gives false and adding colour=blue gives true.
     * A missing key gives true even when the new value is null.
     */
    public boolean updateEntry(Map.Entry<String,String> entry)
    {
        String key = entry.getKey();
        String newValue = entry.getValue();
        HashedStringMap md = getAttributes();
        boolean oldContains = md.containsKey(key);
        String oldValue = md.put(entry.getKey(), entry.getValue(), libraryChild, versionable);
        boolean equals = oldContains &&
            (newValue == null ? oldValue == null : newValue.equals(oldValue));
        return !equals;
    }

    /**
     * Removal goes through the map's removeEntry with the node, and the answer is whatever that
     * call returns.
     */
    public boolean remove(Object o)
    {
        if (o instanceof Map.Entry) {
            HashedStringMap md = getAttributes();
            if (md != null) {
                return md.removeEntry((Map.Entry)o, libraryChild);
            }
        }
        return false;
    }

    /**
     * The answer matches the Set contract of reporting whether the set changed.
     */
    public boolean add(Object element)
    {
        return updateEntry((Map.Entry)element);
    }

    public Iterator iterator()
    {
        return createIterator();
    }
}

// ChildAttributeSet
