/*
 * Holds its elements through weak references in a circular doubly linked list with a sentinel
 * head, so listed objects can still be garbage-collected. Each entry registers with a reference
 * queue, and add, remove and iterator first unlink entries the collector has queued. add inserts
 * right after head, while iteration walks backward from head.prev, so items come out oldest first.
 */
package minetra;

import com.rc.retroweaver.runtime.Iterable_;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class WeakRefList<T> implements Iterable_ {

    /**
     * Sentinel with no referent; in an empty list both its links point back at itself.
     */
    private ListElt<T> head = new ListElt<>();
    private ReferenceQueue<T> queue = new ReferenceQueue<T>();

    private static <U> ListElt<U> toListElt(Reference<? extends U> reference) {
        return (ListElt<U>) reference;
    }

    /**
     * The cast holds because only ListElt entries are ever registered with this queue.
     */
    private void expungeStale() {
        while (true) {
            Reference<? extends T> reference = queue.poll();
            if (reference == null) {
                break;
            }
            ListElt<T> elt = toListElt(reference);
            elt.prev.next = elt.next;
            elt.next.prev = elt.prev;
        }
    }

    public boolean isEmpty() {
        return head.prev == head;
    }

    public void add(T o) {
        expungeStale();
        ListElt<T> n = new ListElt<T>(o, queue);
        n.prev = head;
        n.next = head.next;
        head.next.prev = n;
        head.next = n;
    }

    public void remove(T o) {
        expungeStale();
        assert o != null;
        // Removes every entry whose referent is o by identity, not just the first one. Unlinking
        // leaves the entry's own prev link intact, so the walk continues from it.
        for (ListElt<T> e = head.prev; e != head; e = e.prev) {
            if (e.get() == o) {
                e.clear();
                e.prev.next = e.next;
                e.next.prev = e.prev;
            }
        }
    }

    @Override
    public Iterator<T> iterator() {
        expungeStale();
        return new ListItr();
    }

    private static class ListElt<U> extends WeakReference<U> {

        public ListElt<U> prev, next;

        // New list, this == prev == next
        public ListElt() {
            super(null);
            prev = this;
            next = this;
        }

        public ListElt(U o, ReferenceQueue<U> queue) {
            super(o, queue);
        }
    }

    private class ListItr implements Iterator<T> {

        public final WeakRefList owner;
        private ListElt<T> nextElt;

        public ListItr() {
            owner = WeakRefList.this;
            nextElt = WeakRefList.this.head.prev;
        }

        @Override
        public boolean hasNext() {
            return nextElt != owner.head;
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // May return null if the referent was collected after this iterator was created, since
            // stale entries are expunged only when the iterator is made.
            T o = nextElt.get();
            nextElt = nextElt.prev;
            return o;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
