package minetra;

/**
 * Transaction state information collected during a checkpoint.
 * The transaction id of every added session is recorded, together with
 * the minimal begin lsn of the added sessions and the last set lsn.
 */
public final class CheckpointInfo {
  
  /** Hash buckets of the recorded transaction ids. */
  private final Entry [] buckets;
  
  /** The minimal open lsn. */
  private long minLsn = Long.MAX_VALUE;
  
  /** The last set lsn. */
  private long maxLsn;
  
  public CheckpointInfo(int numTrans) {
    this.buckets = new Entry [numTrans];
  }

  private int bucketIndex(long id) {
    // The cast keeps the low 32 bits and the mask clears the sign bit, so the index is never
    // negative. For example, id -1 maps to 0x7fffffff % length. A numTrans of 0 makes this throw
    // ArithmeticException.
    return ((int) id & 0x7fffffff) % buckets.length;
  }

  public void add(TransactionSession session) {
    long lsn = session.getBeginLsn();
    if (lsn < this.minLsn) {
      this.minLsn = lsn;
    }
    
    long id = session.getTransactionId();
    int hash = bucketIndex(id);
    // New entries go to the head of the chain. Adding an id twice stores it twice, and contains
    // still returns true.
    this.buckets [hash] = new Entry(id, this.buckets [hash]);
  }
  
  public long getMaxLsn() {
    return this.maxLsn;
  }
  
  public void setMaxLsn(long lsn) {
    // Keeps minLsn no greater than a set max. If neither add nor setMaxLsn was called, getMinLsn
    // returns Long.MAX_VALUE.
    if (lsn < this.minLsn) {
      this.minLsn = lsn;
    }
    this.maxLsn = lsn;
  }
  
  public long getMinLsn() {
    return this.minLsn;
  }
  
  public boolean contains(long id) {
    int hash = bucketIndex(id);
    for (Entry e = this.buckets [hash]; e != null; e = e.next) {
      if (e.id == id) {
        return true;
      }
    }
    return false;
  }
  
  private static final class Entry {
    
    public final long id;
    public final Entry next;
    
    public Entry(long id, Entry next) {
      this.id = id;
      this.next = next;
    }
    
  } // Inner class Entry
    
} // Class CheckpointInfo
