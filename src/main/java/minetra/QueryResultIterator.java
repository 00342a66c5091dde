/*
 * Adapts a SequenceResult, which signals its end with a null value, to java.util.Iterator by
 * buffering at most one value ahead. hasNext fetches into pending, and nextValue hands that value
 * out and clears it. Once null has been seen, or close has been called, the source is not read
 * again.
 */
package minetra;

import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class QueryResultIterator implements Iterator {
    private SequenceResult source;

    private boolean exhausted;

    private XPathValue pending;

    public QueryResultIterator(SequenceResult result) {
        source = result;
        exhausted = false;
        pending = null;
    }

    private XPathValue fetchNext() {
        if (exhausted) return null;
        XPathValue value = source.nextValue();
        if (value == null) exhausted = true;
        return value;
    }

    public boolean hasNext() {
        if (pending == null) {
            pending = fetchNext();
        }
        return pending != null;
    }

    public MinetraXQueryValueIf nextValue() {
        if (pending == null) {
            pending = fetchNext();
        }
        // An empty, exhausted or closed sequence throws here instead of returning null.
        if (pending == null) throw new NoSuchElementException();
        XPathValue tmp = pending;
        pending = null;
        return tmp;
    }

    public void close() {
        if (!exhausted) {
            exhausted = true;
            pending = null;
        }
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public Object next() {
        return nextValue();
    }
}
