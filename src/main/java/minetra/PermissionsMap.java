/*
 * Exposes a singly linked chain of ShortMapEntry records held by a PageNode as a java.util.Map
 * from users or groups to short access values. setAccess updates the entry that matches a
 * principal's id and kind, or appends a new entry at the tail. entrySet returns a view whose
 * iterator walks the chain and can unlink entries, and whose size counts them by walking. The map
 * keeps no copy, so every call reads the chain through store.
 */
package minetra;

import com.rc.retroweaver.runtime.Autobox;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class PermissionsMap extends AbstractMap
{
    public PermissionsMap(PageNode $group) {
        store = $group;
    }

    /**
     * Keys are matched on both id and kind, so a user and a group with the same id get separate
     * entries. Returns the old access if an entry matched, otherwise null after appending.
     * Example: setting user 7 to 3 while it holds 1 returns 1 and leaves the chain length
     * unchanged.
     */
    public Short setAccess(Object $who, Short access) {
        boolean isUser;
        int id;
        if ($who instanceof XmlUser) {
            isUser = true;
            id = ((XmlUser) $who).getId();
        } else if ($who instanceof XmlGroup) {
            isUser = false;
            id = ((XmlGroup) $who).getId();
        } else
            throw new ClassCastException("Expected MinetraUserIf or MinetraGroupIf");
        short newAccess = access.shortValue();
        ShortMapEntry last = null;
        for (ShortMapEntry ptr = store.firstEntryIfFlagged(); ptr != null; ptr = ptr.getNext()) {
            if (ptr.getId() == id && ptr.isUser() == isUser) {
                short oldv = (short) ptr.getAccess();
                ptr.setAccess(newAccess);
                return Autobox.valueOf(oldv);
            }

            last = ptr;
        }

        ShortMapEntry newEntry = ShortMapEntry.create(store, isUser, id, newAccess);
        // An empty chain gets the new entry as its head, stored in the page node.
        if (last == null) {
            store.setFirstEntry(newEntry);
        } else {
            last.setNext(newEntry);
        }

        return null;
    }

    public Set<java.util.Map.Entry<Object, Short>> entrySet() {
        return new PermissionsSet();
    }

    /**
     * The value is cast to Short, so any other value type throws ClassCastException before the
     * chain is touched.
     */
    public Object put(Object $what, Object access) {
        return setAccess($what, (Short) access);
    }

    public static  PageNode getStore(PermissionsMap permissionsmap) {
        return permissionsmap.store;
    }

    private final PageNode store;

    private final class PermissionsIterator implements Iterator {
        private PermissionsIterator() {
            owner = PermissionsMap.this;
            previous = null;
            current = null;
            // The iterator starts one step before the head: current is null and next already holds
            // the first entry.
            next = PermissionsMap.getStore(owner).firstEntryIfFlagged();
        }

        /**
         * nextEntry clears next, so hasNext reloads it from current's successor; with no current
         * and no next the walk is over.
         */
        public boolean hasNext() {
            if (next == null) {
                if (current == null) {
                    return false;
                }
                next = current.getNext();
                if (next == null) {
                    return false;
                }
            }
            return true;
        }

        public java.util.Map.Entry<Object, Short> nextEntry() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            // previous advances only when current is set. After a remove, previous still points at
            // the entry before the removed one. Example: for chain A, B, C, removing B links A to
            // C, and the following nextEntry returns C with previous still A.
            if (current != null) {
                previous = current;
            }
            current = next;
            next = null;
            return current;
        }

        /**
         * hasNext runs first to load the successor before unlinking. When the removed entry is the
         * head, the store's first link is updated instead of a predecessor. A second remove
         * without next throws IllegalStateException.
         */
        public void remove() {
            if (current == null) {
                throw new IllegalStateException();
            }
            hasNext();
            if (previous == null) {
                PermissionsMap.getStore(owner).setFirstEntry(next);
            } else {
                previous.setNext(next);
            }
            // The entry is deleted only after the chain no longer reaches it.
            current.delete();
            current = null;
        }

        public Object next() {
            return nextEntry();
        }

        public final PermissionsMap owner;
        private ShortMapEntry previous;
        private ShortMapEntry current;
        private ShortMapEntry next;
    }

    private final class PermissionsSet extends AbstractSet<java.util.Map.Entry<Object, Short>>
    {
        private PermissionsSet() {
            owner = PermissionsMap.this;
        }

        public Iterator<java.util.Map.Entry<Object, Short>> iterator() {
            return owner.new PermissionsIterator();
        }

        /**
         * Counts by walking the whole chain on each call, so the cost grows with the number of
         * entries.
         */
        public int size() {
            int size = 0;
            for (ShortMapEntry ptr = PermissionsMap.getStore(owner).firstEntryIfFlagged(); ptr != null; ptr = ptr
                    .getNext()) {
                size++;
            }
            return size;
        }

        public final PermissionsMap owner;
    }
}
