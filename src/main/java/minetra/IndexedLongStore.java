package minetra;

/**
 * A collection of longs
 */
public interface IndexedLongStore {
    /**
     * Get the names of the storage.
     */
    public String[] getNames();

    /**
     * get the long at int slot
     */
    public long getLong(int i);

    /**
     * set the long at int slot
     */
    public void setLong(int i, long longstore);
}
