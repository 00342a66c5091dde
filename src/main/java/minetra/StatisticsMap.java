package minetra;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The statistics of a local server by name, read from and written to its counters, as
 * RemoteStatisticsMap does for a remote server. Removing a name resets its counter to 0; the name
 * stays.
 */
public final class StatisticsMap extends AbstractMap<String, Number>
{
    private final IndexedLongStore store;

    public StatisticsMap(IndexedLongStore store)
    {
        this.store = store;
    }

    /**
     * The counter's index, or -1 for an unknown name.
     */
    private int indexOf(Object key)
    {
        String[] names = store.getNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public boolean containsKey(Object key)
    {
        return indexOf(key) >= 0;
    }

    public Number get(Object key)
    {
        int index = indexOf(key);
        return index < 0 ? null : Long.valueOf(store.getLong(index));
    }

    /**
     * Sets a known counter and returns its previous value; an unknown name is not added.
     */
    public Number put(String key, Number value)
    {
        int index = indexOf(key);
        if (index < 0) {
            return null;
        }
        long previous = store.getLong(index);
        store.setLong(index, value == null ? 0 : value.longValue());
        return Long.valueOf(previous);
    }

    public Number remove(Object key)
    {
        return key instanceof String ? put((String) key, null) : null;
    }

    /**
     * Resets every counter to 0; the names stay.
     */
    public void clear()
    {
        for (int i = 0; i < store.getNames().length; i++) {
            store.setLong(i, 0);
        }
    }

    public Set<Map.Entry<String, Number>> entrySet()
    {
        return new AbstractSet<Map.Entry<String, Number>>() {
            public int size()
            {
                return store.getNames().length;
            }

            public Iterator<Map.Entry<String, Number>> iterator()
            {
                return new Iterator<Map.Entry<String, Number>>() {
                    private int next = 0;

                    public boolean hasNext()
                    {
                        return next < store.getNames().length;
                    }

                    public Map.Entry<String, Number> next()
                    {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        final int index = next++;
                        return new AbstractMap.SimpleEntry<String, Number>(store.getNames()[index], Long.valueOf(store.getLong(index))) {
                            public Number setValue(Number value)
                            {
                                super.setValue(value);
                                return put(getKey(), value);
                            }
                        };
                    }
                };
            }
        };
    }
}
