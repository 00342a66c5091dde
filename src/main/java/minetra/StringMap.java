package minetra;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A map of strings kept elsewhere (a federation set file, or a federation set server): each read
 * takes a fresh copy of the entries from backingMap, and each change goes through swapValue, where
 * a null value removes the key.
 */
public abstract class StringMap extends AbstractMap<String, String>
{
    /**
     * The current entries; changes to the returned map are not stored.
     */
    public abstract Map<String, String> backingMap();

    /**
     * Stores the value under the key, or removes the key when the value is null, and returns the
     * previous value or null.
     */
    public abstract String swapValue(String key, String value);

    public Set<Map.Entry<String, String>> entrySet()
    {
        return Collections.unmodifiableMap(backingMap()).entrySet();
    }

    public String get(Object key)
    {
        return backingMap().get(key);
    }

    public boolean containsKey(Object key)
    {
        return backingMap().containsKey(key);
    }

    public String put(String key, String value)
    {
        return swapValue(key, value);
    }

    public String remove(Object key)
    {
        return swapValue((String) key, null);
    }
}
