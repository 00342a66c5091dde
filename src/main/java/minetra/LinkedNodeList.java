package minetra;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A stored singly linked list. Each node is a Cursor: getSuccessor() gives the next node,
 * setSuccessor() links it, and getListValue() gives the value the node holds. The head lives
 * wherever the subclass keeps it (a field of a library, a version space or a document).
 */
public abstract class LinkedNodeList {

    public abstract Cursor head();

    public abstract void setHead(Cursor node);

    /**
     * Links the node in as the new first node.
     */
    public void pushHead(Cursor node) {
        node.setSuccessor(head());
        setHead(node);
    }

    /**
     * Unlinks and deletes the first node holding the value. The value itself stays. Returns
     * false when no node holds it.
     */
    public boolean removeElement(PageNode value) {
        Cursor previous = null;
        for (Cursor node = head(); node != null; node = node.getSuccessor()) {
            if (value.equals(node.getListValue())) {
                Cursor next = node.getSuccessor();
                if (previous == null) {
                    setHead(next);
                } else {
                    previous.setSuccessor(next);
                }
                node.delete();
                return true;
            }
            previous = node;
        }
        return false;
    }

    /**
     * Called for a value removed through the iterator; subclasses also delete the value.
     */
    public void removeValue(PageNode value) {
        removeElement(value);
    }

    public int size() {
        int size = 0;
        for (Cursor node = head(); node != null; node = node.getSuccessor()) {
            size++;
        }
        return size;
    }

    /**
     * The values from the head on. remove() hands the last value to removeValue.
     */
    public Iterator iterator() {
        return new Iterator() {
            private Cursor next = head();
            private PageNode last;

            public boolean hasNext() {
                return next != null;
            }

            public Object next() {
                if (next == null) {
                    throw new NoSuchElementException();
                }
                last = next.getListValue();
                next = next.getSuccessor();
                return last;
            }

            public void remove() {
                if (last == null) {
                    throw new IllegalStateException();
                }
                PageNode value = last;
                last = null;
                removeValue(value);
            }
        };
    }
}
