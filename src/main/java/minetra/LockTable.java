package minetra;

/**
 * A fast hash map for read/write locks keyed by long IDs. Supports
 * multiple-read or exclusive-write locks per key.
 */
public final class LockTable {
  /**
   * count > 0: that many shared holders. count == -1: one exclusive holder. count == 0 occurs only
   * for a freshly inserted entry.
   */
  private static final class Latch {
    public long key;
    public Latch next;
    public int count; // number of shared locks, or -1 for exclusive lock
  }

  private Latch[] buckets = new Latch[16];
  private int size;

  // return bucket index for a given ID
  private int hashOf(long id) {
    // The mask needs a power-of-two table length, which starts at 16 and only doubles. The low
    // bits of the ID pick the bucket. For example, ID 35 with 16 buckets goes to bucket 3.
    return (int) id & (buckets.length - 1);
  }

  // move all locks to one of the new buckets
  private void grow() {
    Latch[] oldtable = buckets;
    // Each entry is rehashed, because the mask gains a bit. For example, ID 35 moves from bucket 3
    // to bucket 35 of 64.
    buckets = new Latch[oldtable.length * 2];
    for (int i = 0; i < oldtable.length; i++) {
      Latch latch = oldtable[i];
      while (latch != null) {
        Latch next = latch.next;
        int hash = hashOf(latch.key);
        latch.next = buckets[hash];
        buckets[hash] = latch; // move one lock to new bucket
        latch = next;
      }
    }
  }

  // return the Latch object for a given key, or create one if it was not found
  private Latch findOrInsert(long id) {
    int hash = hashOf(id);
    Latch first = buckets[hash]; // first entry in bucket
    Latch latch = first; // walk through the linked list
    while (latch != null) {
      if (latch.key == id) {
        return latch; // return if key was found in the hash table
      }
      latch = latch.next;
    }
    // key was not found: insert into the hash table
    latch = new Latch();
    latch.key = id;
    latch.next = first;
    buckets[hash] = latch;
    // Grows once entries outnumber buckets. For example, the 17th entry in 16 buckets triggers a
    // resize to 32.
    if (++size > buckets.length) { // bucket is getting too crowded?
      grow();
    }
    return latch;
  }

  /**
   * Requests a shared (read, multiple reader) lock. Waits if another thread has
   * an exclusive lock for this ID.
   */
  public synchronized void lockShared(long id) {
    Latch latch;
    boolean interrupted = false;
    // The entry is looked up again after every wait, because unlock removes it from the table and
    // a held reference could be stale.
    while ((latch = findOrInsert(id)).count < 0) {
      try {
        wait();
      } catch (InterruptedException ie) {
        // ignore, defer until we really have the lock
        interrupted = true;
      }
    }
    latch.count++;
    // An interrupt does not abort the wait. It is restored only after the lock is held.
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Requests a shared (read, multiple reader) lock. If another thread has an
   * exclusive lock for this ID, return false.
   */
  public synchronized boolean tryLockShared(long id) {
    // On failure the entry already exists with count -1, so nothing new is left behind.
    Latch latch = findOrInsert(id);
    if (latch.count < 0) {
      return false;
    } else {
      latch.count++;
      return true;
    }
  }

  // return true if ID is locked for write
  private boolean isWriteLocked(long id) {
    // Unlike findOrInsert, this lookup never adds an entry, so waiting does not occupy the table.
    int hash = hashOf(id);
    Latch latch = buckets[hash]; // walk through the linked list

    while (latch != null) {
      if (latch.key == id) {
        return (latch.count < 0);
      }
      latch = latch.next;
    }
    return false;
  }

  /**
   * Wait until the lock is either not held or locked for read.
   */
  public synchronized void waitWhileWriteLocked(long id) {
    boolean interrupted = false;
    while (isWriteLocked(id)) {
      try {
        wait();
      } catch (InterruptedException ie) {
        // ignore, defer until we really have the lock
        interrupted = true;
      }
    }
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Requests an exclusive lock on an ID. Waits if any shared locks are held, or
   * if another thread has an exclusive lock.
   */
  public synchronized void lockExclusive(long id) {
    Latch latch;
    boolean interrupted = false;
    while ((latch = findOrInsert(id)).count != 0) {
      try {
        wait();
      } catch (InterruptedException ie) {
        // ignore, defer until we really have the lock
        interrupted = true;
      }
    }
    // count != 0 excludes both readers and another writer.
    latch.count = -1;
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Requests an exclusive lock on an ID. Returns false if any shared locks are
   * held, or if another thread has an exclusive lock.
   */
  public synchronized boolean tryLockExclusive(long id) {
    Latch latch = findOrInsert(id);
    if (latch.count != 0) {
      return false;
    } else {
      latch.count = -1;
      return true;
    }
  }

  // return true if ID is locked for read or write
  private boolean isLocked(long id) {
    int hash = hashOf(id);
    Latch latch = buckets[hash]; // walk through the linked list
    while (latch != null) {
      if (latch.key == id) {
        return (latch.count != 0);
      }
      latch = latch.next;
    }
    return false;
  }

  /**
   * Wait until the lock is either not held for read or write.
   */
  public synchronized void waitWhileLocked(long id) {
    boolean interrupted = false;
    while (isLocked(id)) {
      try {
        wait();
      } catch (InterruptedException ie) {
        // ignore, defer until we really have the lock
        interrupted = true;
      }
    }
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Try to upgrade a read lock on ID to a write lock.
   */
  public synchronized boolean tryUpgrade(long id) {
    Latch latch = findOrInsert(id);
    // Succeeds only for the sole reader. The caller must hold a shared lock on the ID.
    if (latch.count > 1) {
      return false;
    } else {
      assert (latch.count == 1);
      latch.count = -1;
      return true;
    }
  }

  /**
   * Downgrade from an exclusive lock to a multi-reader lock.
   */
  public synchronized void downgrade(long id) {
    // The caller must hold the exclusive lock. Becoming one reader lets waiting shared lockers in,
    // hence notifyAll.
    Latch latch = findOrInsert(id);
    assert (latch.count == -1);
    latch.count = 1;
    notifyAll();
  }

  /**
   * Releases a previous lock.
   */
  public synchronized void unlockShared(long id) {
    // Used to release both kinds of lock. The ID must currently be held, because the walk assumes
    // the key is present.
    int hash = hashOf(id);
    Latch latch = buckets[hash]; // walk through the linked list
    Latch prev = null;
    while (latch.key != id) {
      prev = latch;
      latch = latch.next; // walk until the key is found
    }
    // An exclusive holder has count -1, so it takes the removal branch.
    if (latch.count > 1) { // more than one shared lock?
      latch.count--;
    } else { // remove latch from linked list
      if (prev == null) {
        buckets[hash] = latch.next;
      } else {
        prev.next = latch.next;
      }
      size--;
      // Waiters run only after an entry is removed, since only then can count-based waits succeed.
      notifyAll(); // wake up waiting lockers
    }
  }
}
