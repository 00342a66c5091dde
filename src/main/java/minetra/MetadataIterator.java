package minetra;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over metadata entries.
 */
public final class MetadataIterator implements Iterator {
    /**
     * Walks table buckets in index order and each bucket's chain in link order, with support for
     * removal.
     */
    private final HashedStringMap metadata;
    private final int size;
    private int lastIndex;
    private int currentIndex;
    private AttributeEntry current;
    private AttributeEntry next;
    private AttributeEntry prevEntry;
    private AttributeEntry lastEntry;

    /**
     * Construct an iterator for metadata.
     * @param metadata the metadata
     */
    public MetadataIterator(HashedStringMap metadata) {
        this.metadata = metadata;
        if (metadata == null) {
            size = 0;
        } else {
            size = metadata.getTableSize();
            // Positions next at the first non-empty bucket. A null map or an all-empty table
            // leaves next null, so hasNext is false.
            while ((next = metadata.getBucket(currentIndex)) == null && ++currentIndex < size) {
            }
        }
    }

    /**
     * Check if the iterator has more metadata
     * @return <tt>true</tt> if the iterator has more elements.
     */
    public boolean hasNext() {
        // next is prefetched. Both next and current being null means iteration is exhausted.
        if (next == null) {
            if (current == null) {
                return false;
            }
            next = current.getNext();
            if (next == null) {
                // lastEntry is the chain predecessor of next, or null when next heads its bucket.
                lastEntry = null;
                do {
                    if (++currentIndex >= size) {
                        return false;
                    }
                    next = metadata.getBucket(currentIndex);
                } while (next == null);
            } else {
                lastEntry = current;
            }
        }
        return true;
    }

    /**
     * Return the next metadata entry
     * @exception NoSuchElementException iteration has no more elements.
     */
    public AttributeEntry nextEntry() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // The bucket index and predecessor are saved so that remove can unlink current.
        lastIndex = currentIndex;
        current = next;
        prevEntry = lastEntry;
        next = null;
        return current;
    }

    public void remove() {
        if (current == null) {
            throw new IllegalStateException();
        }
        // Must run before unlinking, because hasNext follows current.getNext() to prefetch the
        // successor.
        hasNext(); // advance past the entry being removed
        // next's chain predecessor is then the removed entry's own
        if (lastEntry == current) {
            lastEntry = prevEntry;
        }
        AbstractLibraryNode owner = metadata.getOwnerNode();
        boolean update = current.getFlagValue();
        if (update) {
            owner.beginUpdate();
        }
        owner.updateIndexes(current, false);
        AttributeEntry n = current.getNext();
        // A removed bucket head is replaced in the table by its successor.
        if (prevEntry == null) {
            metadata.setBucket(lastIndex, n);
        } else {
            prevEntry.setNext(n);
        }
        metadata.setSize(metadata.size() - 1);
        current.delete();
        if (update) {
            owner.endUpdate();
        }
        // A second remove without a call to next throws IllegalStateException.
        current = null;
    }

    public Object next() {
        return nextEntry();
    }

}
