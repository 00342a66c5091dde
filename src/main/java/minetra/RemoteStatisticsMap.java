/*
 * Presents a remote server's counters as a Map whose keys are the property names fetched when the
 * map is built. Each read or write goes straight to the session; no value is stored locally.
 * Unknown keys read as null, and writes to them do nothing and return null. Removing a key resets
 * its counter to 0 instead of dropping it, so the key set and size stay the same.
 */
package minetra;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** A remote server statistics map. This class is used to get and
 * modify statistics for a remote server. */
public final class RemoteStatisticsMap extends AbstractMap {

  /** The session to the server. */
  private final SocketClientSession server;

  /** The statistic names known by the server. */
  private final Set keys;

  /** Creates a new instance on the given session. */
  public RemoteStatisticsMap(SocketClientSession server) {
    this.server = server;
    // The key set is fetched once here; containsKey, size and iteration all rely on it.
    keys = server.getPropertyNames();
  }

  public boolean containsKey(Object key) {
    return keys.contains(key);
  }

  public Number getStatistic(Object key) {
    if (keys.contains(key)) {
      // Asks the server on every call and boxes the counter as a Long.
      return new Long(server.getCounter((String) key));
    } else {
      return null;
    }
  }

  public Object get(Object key) {
    return getStatistic(key);
  }
  
  public Number setStatistic(String key, Number value) {
    if (keys.contains(key)) {
      // A null value stands for 0, which is how removeStatistic resets a counter. The method
      // returns whatever setCounter returns, boxed.
      long newValue = value == null ? 0 : value.longValue();
      return new Long(server.setCounter(key,newValue));
    } else {
      return null;
    }
  }
  
  public Object put(Object key, Object value) {
    return setStatistic((String)key,(Number)value);
  }

  /**
   * Resets the counter to 0; the key stays, so size is unchanged.
   */
  public Number removeStatistic(Object key) {
    return setStatistic((String)key,null);
  }

  public Object remove(Object key) {
    return removeStatistic(key);
  }

  /** @return the entries, whose values are read from and written to the server */
  public Set entrySet() {
    return entries;
  }
  
  private final RemoteStatisticsEntrySet entries = new RemoteStatisticsEntrySet();
  
  private final class RemoteStatisticsEntrySet extends AbstractSet
  {
    public Iterator iterator()
    {
      return new RemoteStatisticsEntrySetIterator();
    }
    
    public int size()
    {
      return RemoteStatisticsMap.this.keys.size();
    }
    
    /**
     * Writes the entry's value and returns true only for a known key; an unknown key changes
     * nothing and yields false.
     */
    public boolean add(Object o)
    {
      Map.Entry entry = (Map.Entry)o;
      Object oldValue = RemoteStatisticsMap.this.setStatistic((String)entry.getKey(),(Number)entry.getValue());
      return oldValue != null;
    }
  }

  private final class RemoteStatisticsEntrySetIterator implements Iterator
  {
    /**
     * This field shadows the outer keys set; it is the iterator over that set.
     */
    private final Iterator keys = RemoteStatisticsMap.this.keys.iterator();
    private String lastKey;
    
    public boolean hasNext()
    {
      return keys.hasNext();
    }
    
    public Object next()
    {
      final String key = (String)keys.next();
      lastKey = key;
      // Each entry queries the server on every getValue, so two calls can differ, and setValue
      // writes through to the server.
      return new Map.Entry()
      {
        public Object getKey()
        {
          return key;
        }
        
        public Object getValue()
        {
          return new Long(RemoteStatisticsMap.this.server.getCounter(key));
        }
        
        public Object setValue(Object value)
        {
          return RemoteStatisticsMap.this.setStatistic(key,(Number)value);
        }
      };
    }
    
    /**
     * Throws before the first next; after that it resets the last returned key's counter to 0.
     */
    public void remove()
    {
      if(lastKey == null)
        throw new IllegalStateException();
      RemoteStatisticsMap.this.removeStatistic(lastKey);
    }
  }
}
