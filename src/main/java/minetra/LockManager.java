package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraDeadlockException;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraLockNotGrantedException;

import java.io.PrintWriter;

/**
 * An open hash table of lock objects. The lock manager has a latch which is
 * grabbed while locking and while releasing locks.
 * 
 * The latch must only be held for short periods (i.e. no I/O or other time
 * consuming operations) otherwise performance drops.
 * 
 * Lock types are 0 (read), 1 (write) and 2 (update).
 */
public final class LockManager implements IndexedLongStore {
    /**
     * Descriptions of long statistics.
     */
    private static final String[] STAT_NAMES = { "read locks waited",
            "update locks waited", "write locks waited",
            "read locks granted", "update locks granted",
            "write locks granted", "deadlocks", };

    /**
     * Guarded by this object's monitor. The latch is a flag rather than the monitor itself, so a
     * thread can give it up while it blocks on a session's own monitor in waitOnLock.
     */
    private boolean latched;

    /**
     * Latch the lock manager.
     */
    private void acquireLatch() {
        // An interrupt does not stop the wait for the latch. The interrupt status is restored once
        // the latch is held, so callers still see it.
        boolean interrupted = false;
        synchronized (this) {
            while (latched) {
                try {
                    wait();
                } catch (InterruptedException ie) {
                    interrupted = true;
                }
            }
            latched = true;
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Release the lock manager latch.
     */
    private void releaseLatch() {
        assert latched;
        synchronized (this) {
            latched = false;
            // One notify is enough because every thread waiting on this monitor waits for the same
            // thing: latched becoming false.
            notify();
        }
    }

    /**
     * Wait for a thread on a lock info object, possibly timing out. If timeout
     * is zero, wait until notified.
     * 
     * @param lockInfo the lock info object to wait on.
     * @param timeout the timeout in milliseconds or 0 if no timeout.
     */
    private void waitOnLock(SessionLockInfo lockInfo, long timeout) {

        try {
            // The latch is given up while the lockInfo monitor is held. A notifyLock from a thread
            // that takes the latch afterwards therefore cannot run before this wait starts and get
            // lost.
            synchronized (lockInfo) {
                releaseLatch();
                // A timeout of 0 waits until notified. The wait can also end spuriously, on
                // timeout or through pin(), so callers check their condition again.
                lockInfo.wait(timeout);
            }
        } catch (InterruptedException ie) {
            throw new MinetraLockNotGrantedException(
                    lockInfo.waitingLock.lockId, ie);
        } finally {
            // The latch is always held again on return, even when an interrupt becomes
            // MinetraLockNotGrantedException, because callers release it in their own finally
            // blocks.
            acquireLatch();
        }
    }

    /**
     * Notify a thread waiting on a lock info object that its lock can be
     * granted
     * 
     * @param lockInfo the lock info object of the thread to be notified.
     */
    private static void notifyLock(SessionLockInfo lockInfo) {
        synchronized (lockInfo) {
            lockInfo.notify();
        }
    }

    /**
     * The hash table.
     */
    private RWLock[] table = new RWLock[16];

    /**
     * The current size of the hash table, in chains.
     */
    private int tableCount = 16;

    /**
     * The number of locks in the hash table.
     */
    private int lockCount;

    /**
     * Map a lock id to a hash table index.
     * 
     * @param id the id
     * @return a table index
     */
    private int bucketIndex(long id) {
        // Linear hashing: table.length is a power of two and only the first tableCount chains are
        // in use. Only the low 32 bits of the id count. An index not yet in use falls back to its
        // unsplit chain by dropping the top mask bit. Example: length 32, tableCount 20, low bits
        // 27 gives 27 & 15 = 11.
        int mask = table.length - 1;
        int lowbits = (int) id;
        int hash = lowbits & mask;
        if (hash >= tableCount) {
            hash &= (mask >> 1);
        }
        return hash;
    }

    /**
     * Resize the hash table, switch over to the next higher chain mapping
     * function. This is a no-op if out of memory.
     */
    private void resize() {
        // Computed before tableCount grows, because chain tableCount is split off from this one.
        // Example: length 16 and tableCount 16 give oldchain 16 & 15 = 0. The array then doubles
        // to 32, tableCount becomes 17, and entries in chain 0 whose id has bit 4 set move to
        // chain 16.
        int oldchain = bucketIndex(tableCount), newchain;

        newchain = tableCount;
        if (newchain != table.length) {
            ; // no need to resize the hash table
        } else {
            try {
                int newlength = table.length << 1;
                // Doubling past the int range gives a negative length. The table then stays as it
                // is and no chain is split.
                if (newlength < 0) {
                    return; // int overflow, don't resize
                }
                RWLock[] newtable = new RWLock[newlength];
                System.arraycopy(table, 0, newtable, 0, table.length);
                table = newtable;
            } catch (OutOfMemoryError oome) {
                // tableCount stays unchanged here, so every id still maps to the same chain.
                return; // don't resize
            }
        }

        // Must come before the loop so that bucketIndex can return newchain.
        ++tableCount;

        RWLock p = null, q, r;

        // p trails the last entry kept in the old chain. Moved entries are pushed onto the front
        // of the new chain, which reverses their order.
        for (q = table[oldchain]; q != null; q = r) {
            r = q.nextInChain;
            if (bucketIndex(q.lockId) == newchain) {
                if (p == null) {
                    // q is first in list
                    table[oldchain] = r;
                } else {
                    p.nextInChain = r; // skip q
                }
                q.nextInChain = table[newchain];
                table[newchain] = q; // make q first in its new list
            } else {
                p = q;
            }
        }
    }

    /**
     * Returns the session with the earlier wait deadline. On equal deadlines, as with two
     * indefinite waits at Long.MAX_VALUE, it returns the one with the larger transaction id. An id
     * of 0 in the lock info means none was recorded, so the session is asked.
     */
    private static TransactionSession olderSession(TransactionSession first, TransactionSession second) {
        SessionLockInfo firstLockInfo = first.lockInfo;
        SessionLockInfo secondLockInfo = second.lockInfo;
        long firstEnd = firstLockInfo.deadline, secondEnd = secondLockInfo.deadline;
        if (firstEnd == secondEnd) {
            // Transaction id's may be different, compare them if we can.
            long firstId = firstLockInfo.transactionId;
            if (firstId == 0L) {
                firstId = first.getTransactionId();
            }
            long secondId = secondLockInfo.transactionId;
            if (secondId == 0L) {
                secondId = second.getTransactionId();
            }
            return firstId >= secondId ? first : second;
        }
        return firstEnd <= secondEnd ? first : second;
    }

    /**
     * Depth first traversal of the wait graph, checking for cycles. If there is
     * a cycle, then candidate is a transaction that can be aborted to resolve
     * the deadlock.
     * 
     * @param session the session that we're trying to find a cycle for
     * @param owner the session that owns the current wait
     * @param candidate the youngest transaction along the current wait
     */
    private void propagateDeadlock(TransactionSession session, TransactionSession owner, TransactionSession candidate) {
        // waitingLock is also the head of that lock's owner list, so this visits every owner of
        // the lock that owner waits for. Owner itself is skipped because it may hold the lock it
        // is waiting to upgrade.
        for (SessionList sl = owner.lockInfo.waitingLock; sl != null; sl = sl.next) {
            TransactionSession s = sl.session;
            if (s != owner) {
                // Reaching the starting session again means the waits form a cycle.
                if (s == session) { // deadlock!
                    deadlocks++;
                    SessionLockInfo candidateLockInfo = candidate.lockInfo;
                    candidateLockInfo.deadlocked = true;
                    if (candidate == session) {
                        // The victim is the caller, so it fails now. The finally block in
                        // blockOnLock takes it off the queue.
                        throw new MinetraDeadlockException(
                                candidateLockInfo.waitingLock.lockId);
                    }
                    // Any other victim is woken; it sees deadlocked after waitOnLock and throws.
                    notifyLock(candidateLockInfo);
                } else if (s != null) {
                    SessionLockInfo lockInfo = s.lockInfo;
                    // A session that is not waiting ends the path. Sessions already chosen as
                    // victims are skipped because they will give up their wait.
                    if (lockInfo.waitingLock != null
                            && !lockInfo.deadlocked) {
                        TransactionSession c = olderSession(candidate, s);
                        propagateDeadlock(session, s, c);
                    }
                }
            }
        }
    }

    /**
     * Check to see if a transaction may be deadlocked with another transaction
     * on some page. In the event of a deadlock, pick one to abort and notify it
     * that it has been chosen. If the deadlock victim is the current
     * transaction, throw an exception.
     * 
     * @param session the session that's going into a lock wait.
     * @exception MinetraDeadlockException if the lock request would
     *              cause deadlock.
     */
    private void checkDeadlock(TransactionSession session) {
        // The session must already be enqueued, because the search starts from its waitingLock.
        propagateDeadlock(session, session, session);
    }

    /**
     * Cancel the wait of a session. You must call cancelWait to terminate a
     * session's wait even if it is being terminated by another thread, e.g.
     * because of deadlock.
     */
    private static void cancelWait(TransactionSession session) {
        SessionLockInfo lockInfo = session.lockInfo;
        // Each wake-up uses up one pin added by pin().
        if (lockInfo.pinCount > 0) {
            --lockInfo.pinCount;
            session.handlePin(true);
        }
    }

    /**
     * add the thread to the lock's wait queue and wait until the lock can be
     * granted or the timeout is reached. the lock is not actually acquired by
     * this method.
     * 
     * @param lock the lock to wait on.
     * @param type the type of lock to be acquired.
     * @param timeout the timeout in milliseconds or -1 for no timeout.
     */
    private void blockOnLock(TransactionSession session, RWLock lock, int type, int timeout,
        boolean alreadyOwned) {

        // This path does no queuing. With timeout 0 it fails at once, without counting a wait.
        if (lock.tryGrant(session, type, alreadyOwned)) {
            return;
        } else if (timeout == 0) {
            throw new MinetraLockNotGrantedException(lock.lockId);
        } else {
            switch (type) {
                case 2:
                    updateWaits++;
                    break;
                case 0:
                    readWaits++;
                    break;
                case 1:
                    writeWaits++;
                    break;
            }
            // Example: timeout 500 at time 1000 gives end 1500; after waking at 1300 the next wait
            // is 200 ms. -1 maps to Long.MAX_VALUE here and to 0, wait until notified, for
            // waitOnLock.
            boolean indefinite = timeout == -1;
            long end = indefinite ? Long.MAX_VALUE
                    : System.currentTimeMillis() + timeout;
            // Enqueueing comes before checkDeadlock, which follows waitingLock.
            lock.enqueue(session, type, end, alreadyOwned);
            try {
                checkDeadlock(session);
                long timeToWait = indefinite ? 0L : timeout;
                SessionLockInfo lockInfo = session.lockInfo;
                // A wake-up does not grant the lock. Another session may have taken it first, or
                // the wake came from pin(), so tryGrant decides again.
                do {
                    waitOnLock(lockInfo, timeToWait);
                    cancelWait(session);
                    if (lockInfo.deadlocked) {
                        throw new MinetraDeadlockException(
                                lock.lockId);
                    } else if (!indefinite) {
                        timeToWait = end - System.currentTimeMillis();
                        if (timeToWait <= 0L) {
                            throw new MinetraLockNotGrantedException(
                                    lock.lockId);
                        }
                    }
                } while (!lock.tryGrant(session, type, alreadyOwned));
            } finally {
                // Runs on every exit, including deadlock, timeout and interrupt, so no session
                // stays queued after it stops waiting.
                lock.dequeue(session);
            }
        }
    }

    private void changeMode(TransactionSession session, RWLock lock, int type) {
        if (type == 2) {
            // Move the session to the head of the owner list, the head
            // holds the update lock.

            if (lock.session != session) {
                // Precondition: the session owns the lock, or this loop runs off the list.
                // nextLock links the owner's own held-locks chain, so it is swapped along with the
                // session to keep both chains intact.
                SessionList sl = lock;
                do {
                    sl = sl.next;
                } while (sl.session != session);
                sl.session = lock.session;
                lock.session = session;
                RWLock tmp = sl.nextLock;
                sl.nextLock = lock.nextLock;
                lock.nextLock = tmp;
            }
        }
        lock.setMode(type);
    }

    /**
     * grant a lock to some session by adding it to the owner chain and setting
     * its lock type.
     * 
     * @param session the requesting session
     * @param lock the lock object to grant
     * @param type the type of lock to set
     */
    private void grantLock(TransactionSession session, RWLock lock, int type) {
        SessionList sl;
        if (lock.session == null) {
            // No other session owns this lock.
            assert lock.next == null;
            lock.setMode(type);
            // The RWLock itself serves as the first owner entry.
            sl = lock;
        } else {
            SessionList newsl = new SessionList();
            newsl.next = lock.next;
            lock.next = newsl;

            // A new co-owner may only ask for read or update. Write needs sole ownership by the
            // requester, which canGrant enforces.
            if (type == 2) {
                // The update lock holder becomes the head of the list,
                // the previous head moves to the new entry.
                assert lock.getMode() == 0;
                lock.setMode(2);
                newsl.session = lock.session;
                newsl.nextLock = lock.nextLock;
                sl = lock;
            } else {
                assert type == 0;
                assert lock.getMode() != 1;
                sl = newsl;
            }
        }
        sl.session = session;
        SessionLockInfo lockInfo = session.lockInfo;
        // Puts the lock at the front of the session's held-locks chain, linked through this
        // entry's nextLock.
        sl.nextLock = lockInfo.heldLocks;
        lockInfo.heldLocks = lock;
    }

    /**
     * Acquire a lock, possibly waiting for a lock to become available.
     * 
     * @param session the session requesting the lock
     * @param lock the lock to acquire
     * @param type the type of lock to acquire
     * @param timeout the timeout in milliseconds (or <code>-1</code> for
     *            indefinite)
     * @return <code>true</code> if this session didn't own the lock already,
     *         <code>false</code> otherwise.
     */
    private boolean acquireLock(TransactionSession session, RWLock lock,
        int type, int timeout) {
        boolean alreadyOwned = lock.isOwnedBy(session);
        if (alreadyOwned) {
            // Any owned mode covers read and write covers everything. Update is covered only when
            // this session is the head in update mode; a read owner asking for more goes on.
            if (type == 0) {
                return false; // any owned lock covers a read lock
            }
            int lockType = lock.getMode();
            if (lockType == 1 || type == 2
                && lockType == 2 && lock.session == session) {
                // we already have a lock that's as good or better
                return false;
            }
        }

        try {
            blockOnLock(session, lock, type, timeout, alreadyOwned);
            if (alreadyOwned) {
                changeMode(session, lock, type);
            } else {
                grantLock(session, lock, type);
            }
        } finally {
            // Runs on success and on failure. The lock's mode or queue has changed, so the queue
            // head may now be grantable.
            lock.wakeNext();
        }

        // Counted only on success, because failures throw before this point.
        switch (type) {
            case 0:
                readGrants++;
                break;
            case 1:
                writeGrants++;
                break;
            case 2:
                updateGrants++;
                break;
        }

        return !alreadyOwned;

    }

    /**
     * Lock objects with a particular id for a particular session. The session
     * is put to sleep if the lock cannot be granted.
     * 
     * @param session the session that requests the lock.
     * @param id the id of the page to lock
     * @param type the kind of lock to obtain
     * @param timeout the number of milliseconds to try waiting for the lock or
     *            zero if the lock should not be waited for or -1 if it should be
     *            waited for indefinitely.
     * @return <code>true</code> if this session didn't own the lock already,
     *         <code>false</code> otherwise.
     * @exception MinetraLockNotGrantedException if timeout is zero
     *                but the lock cannot be granted, or if the waiting thread
     *                is interrupted.
     * @exception MinetraDeadlockException if a deadlock would occur if
     *                the lock were granted.
     */
    public boolean lock(TransactionSession session, long id, int type,
        int timeout) {
        acquireLatch();
        try {
            // Clean up the session's lock waiting state.
            cancelWait(session);
            int hash = bucketIndex(id);
            for (RWLock lock = table[hash]; lock != null; lock = lock.nextInChain) {
                if (lock.lockId == id) {
                    return acquireLock(session, lock, type, timeout);
                }
            }
            // An id that is not in the table has no owner. The lock is created and granted at once
            // in the requested mode, with no wait.
            RWLock newlock = new RWLock(id, type);
            newlock.session = session;
            SessionLockInfo lockInfo = session.lockInfo;
            newlock.nextLock = lockInfo.heldLocks;
            lockInfo.heldLocks = newlock;
            newlock.nextInChain = table[hash];
            table[hash] = newlock;
            ++lockCount;
            // Splits a chain once the locks average two per chain. With 16 chains, the 32nd lock
            // triggers a split.
            if (lockCount >> 1 >= tableCount) {
                resize();
            }
            return true;
        } finally {
            releaseLatch();
        }
    }

    /**
     * Remove a lock from the hash table. This method must only be called when
     * the lock really is finished, that is: it mustn't be in use any more.
     * 
     * @param lock a lock to remove.
     */
    private void removeLock(RWLock lock) {
        RWLock p, q;

        // Precondition: the lock is in the table, so its chain is non-empty and the loop finds it.
        // The table never shrinks.
        int hash = bucketIndex(lock.lockId);

        p = table[hash];
        q = p.nextInChain;

        if (p == lock) { // first in bucket
            table[hash] = q;
        } else {
            while (q != lock) {
                p = q;
                q = q.nextInChain;
            }
            p.nextInChain = q.nextInChain;
        }
        lockCount--;
    }

    /**
     * Release the locks owned by a session, if any. If the session was
     * deadlocked, remember the transaction id unless one is already known,
     * otherwise forget about the transaction.
     * 
     * @param session the session that releases its locks.
     * @param transactionId the id of the transaction that acquired the locks.
     */
    public void releaseLocks(TransactionSession session, long transactionId) {
        SessionLockInfo lockInfo = session.lockInfo;
        RWLock lock = lockInfo.heldLocks;

        if (lock != null) {
            acquireLatch();
            do {
                // removeOwner returns the session's next held lock before unlinking its entry, so
                // the walk can go on.
                RWLock next = lock.removeOwner(session);
                // Locks with neither owner nor waiter leave the table. For the others, the queue
                // head may now be grantable.
                if (lock.isUnused()) {
                    removeLock(lock);
                } else {
                    lock.wakeNext();
                }
                lock = next;
            } while (lock != null);
            releaseLatch();
            lockInfo.heldLocks = null;
        }
        // A deadlock victim keeps the first transaction id recorded, which olderSession uses
        // instead of asking the session. The flag is reset for the next wait.
        if (lockInfo.deadlocked) {
            if (lockInfo.transactionId == 0L) {
                lockInfo.transactionId = transactionId;
            }
            lockInfo.deadlocked = false;
        } else {
            lockInfo.transactionId = 0L;
        }
    }

    /**
     * Downgrade the locks held by a session to read mode where it is the head
     * owner, and forget its transaction id.
     * 
     * @param session the session that releases its locks.
     */
    public void releaseAll(TransactionSession session) {

        SessionLockInfo lockInfo = session.lockInfo;
        RWLock lock = lockInfo.heldLocks;
        // Ownership is kept. Only a head entry in update or write mode drops to read, and
        // heldLocks is left as it is.
        if (lock != null) {
            acquireLatch();
            do {
                lock = lock.releaseOwner(session);
            } while (lock != null);
            releaseLatch();
        }
        lockInfo.transactionId = 0L;
    }

    /**
     * Increment a session's pin count and wake it up if it is waiting. The pin
     * count will be reduced when the session starts waiting on a lock again.
     * 
     * @param session the session to pin
     */
    public void pin(TransactionSession session) {
        acquireLatch();
        SessionLockInfo lockInfo = session.lockInfo;
        ++lockInfo.pinCount;
        // Wakes the session if it is waiting. Its cancelWait uses up the pin, and it waits again
        // if the lock still cannot be granted.
        notifyLock(lockInfo);
        releaseLatch();
    }

    /**
     * Decrease the pin count of a session.
     * 
     * @param session the session to unpin
     */
    public void unpin(TransactionSession session) {
        acquireLatch();
        --session.lockInfo.pinCount;
        releaseLatch();
    }

    private static void printLock(RWLock lock, PrintWriter pw,
        AbstractSession printSession, BufferManager bufferPool) {
        pw.print(Long.toHexString(lock.lockId));
        pw.print(' ');
        // The page is dumped only when the buffer pool already holds it.
        Page pageImpl = bufferPool.lookupPage(lock.lockId);
        if (pageImpl == null) {
            pw.print("<not in cache>");
        } else {
            PageHandle page = printSession.getPage(lock.lockId);
            PageNode.dump(pw, page);
        }
        pw.println();
    }

    private static char modeChar(int type) {
        switch (type) {
            case 1:
                return 'W';
            case 2:
                return 'U';
            case 0:
                return 'R';
            default:
                return '?';
        }
    }

    /**
     * Dump a human readable representation of the locks held and/or waited for
     * by a session.
     * 
     * @param session The session in question.
     * @param pw The PrintWriter to write to.
     * @param printSession The session to use for fetching pages to dump.
     */
    public static void dumpSession(TransactionSession session, PrintWriter pw,
        AbstractSession printSession, BufferManager bufferPool) {
        SessionLockInfo lockInfo = session.lockInfo;
        RWLock lock = lockInfo.waitingLock;
        if (lock != null) {
            pw.println("waiting for lock:");
            pw.print("  ");
            pw.print(modeChar(lockInfo.waitMode));
            pw.print(' ');
            printLock(lock, pw, printSession, bufferPool);
            pw.print("  owned in mode ");
            pw.print(modeChar(lock.getMode()));
            pw.print(" by transaction:");
            for (SessionList sl = lock; sl != null; sl = sl.next) {
                AbstractSession s = sl.session;
                if (s != null) {
                    pw.print(' ');
                    pw.print(s.getTransactionId());
                }
            }
            pw.println();
        }
        pw.println("owns locks:");
        lock = lockInfo.heldLocks;
        SessionList sl = null;
        while (lock != null) {
            pw.print("  ");
            pw.print(modeChar(lock.getMode()));
            pw.print(' ');
            printLock(lock, pw, printSession, bufferPool);
            lock.printWaiters(pw, session);
            // Follows the nextLock of this session's own entry, and stops if the session is not
            // among the owners.
            sl = lock;
            while (sl != null) {
                if (sl.session == session) {
                    break;
                }
                sl = sl.next;
            }
            lock = sl == null ? null : sl.nextLock;
        }
    }

    /**
     * Return an array of long descriptions.
     * 
     * @return an array of long descriptions
     */
    public String[] getNames() {
        return STAT_NAMES;
    }

    /**
     * Get the contents of a long value in the endpoint provider. Access to the
     * database must be excluded while getting the statistics.
     * 
     * @param i the index of the value.
     * @return the value.
     * @exception MinetraException if there is no long with the
     *                associated index.
     */
    public long getLong(int i) {
        // Indices follow the order of STAT_NAMES.
        switch (i) {
            case 0:
                return readWaits;
            case 1:
                return updateWaits;
            case 2:
                return writeWaits;
            case 3:
                return readGrants;
            case 4:
                return updateGrants;
            case 5:
                return writeGrants;
            case 6:
                return deadlocks;
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR);
        }
    }

    /**
     * Set the contents of a long value in the endpoint provider. Access to the
     * database must be excluded while setting the statistics.
     * 
     * @param i the index of the value.
     * @param v the new value.
     * @exception MinetraException if there is no long with the
     *                associated index.
     */
    public void setLong(int i, long v) {
        switch (i) {
            case 0:
                readWaits = v;
                break;
            case 1:
                updateWaits = v;
                break;
            case 2:
                writeWaits = v;
                break;
            case 3:
                readGrants = v;
                break;
            case 4:
                updateGrants = v;
                break;
            case 5:
                writeGrants = v;
                break;
            case 6:
                deadlocks = v;
                break;
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR);
        }
    }

    /**
     * statistics
     */
    private long readWaits, updateWaits, writeWaits, readGrants, updateGrants,
            writeGrants, deadlocks;

    /**
     * SessionList is used to remember which sessions have acquired a lock and
     * in what mode this happened.
     */
    private static class SessionList {
        /**
         * next session in list
         */
        public SessionList next;
        /**
         * session
         */
        public TransactionSession session;
        /**
         * next lock in list of what the session has acquired
         */
        public RWLock nextLock;

    }

    /**
     * Objects of this class are information remembered in a session.
     */
    static final class SessionLockInfo {
        public RWLock heldLocks; // head of list of locks owned by the session
        public RWLock waitingLock; // lock that the session is waiting for
        public TransactionSession nextWaiter, prevWaiter; // waiters on the same lock
        public int waitMode; // mode of lock the session waits for
        /**
         * Long.MAX_VALUE for an indefinite wait. olderSession compares this value.
         */
        public long deadline; // deadline for waiting for a lock
        public int pinCount; // number of pins, see pin()
        /**
         * <code>true</code> iff transaction is involved in a deadlock.
         */
        public boolean deadlocked; // deadlock flag
        /**
         * id of the transaction being committed by this session.
         */
        public long transactionId;

        public SessionLockInfo() {
        }
    }

    /**
     * RWLock objects represent locks.
     */
    private final static class RWLock extends SessionList {
        /**
         * The lock is itself the first owner entry, and session null means unowned. In mode 2 the
         * head session holds the update lock and any other owners hold read. The mode lives in
         * waiters.
         */
        public RWLock nextInChain;
        public final long lockId;
        /**
         * While nobody waits, this points to a WaiterList shared per mode, which must never be
         * changed. A private list is made when the first waiter arrives.
         */
        private WaiterList waiters;

        public RWLock(long id, int type) {
            this.lockId = id;
            waiters = WaiterList.forType(type);
        }

        public int getMode() {
            return waiters.mode;
        }

        public void setMode(int type) {
            // An idle lock switches to another shared instance instead of writing its mode into
            // one that every idle lock shares.
            if (isIdle()) {
                waiters = WaiterList.forType(type);
            } else {
                waiters.mode = type;
            }
        }

        private boolean isIdle() {
            return waiters.isEmpty();
        }

        public boolean isUnused() {
            return session == null && isIdle();
        }

        public boolean isOwnedBy(TransactionSession aSession) {
            for (SessionList sl = this; sl != null; sl = sl.next) {
                if (sl.session == aSession) {
                    return true;
                }
            }
            return false;
        }

        public void enqueue(TransactionSession aSession, int type,
            long endOfTime, boolean alreadyOwned) {
            SessionLockInfo lockInfo = aSession.lockInfo;
            lockInfo.waitingLock = this;
            lockInfo.deadline = endOfTime;
            lockInfo.waitMode = type;
            if (isIdle()) {
                // First waiter: a private list replaces the shared one and keeps the current mode.
                waiters = new WaiterList(getMode());
                waiters.head = aSession;
                waiters.tail = aSession;
            } else if (alreadyOwned) {
                // Session already owns this lock, it goes to the head
                // of the queue.
                lockInfo.nextWaiter = waiters.head;
                waiters.head.lockInfo.prevWaiter = aSession;
                waiters.head = aSession;
            } else {
                lockInfo.prevWaiter = waiters.tail;
                waiters.tail.lockInfo.nextWaiter = aSession;
                waiters.tail = aSession;
            }
        }

        public void dequeue(TransactionSession aSession) {
            SessionLockInfo lockInfo = aSession.lockInfo;
            TransactionSession next = lockInfo.nextWaiter, prev = lockInfo.prevWaiter;
            lockInfo.waitingLock = null;
            lockInfo.nextWaiter = null;
            lockInfo.prevWaiter = null;
            if (next == null) {
                assert waiters.tail == aSession;
                waiters.tail = prev;
            } else {
                next.lockInfo.prevWaiter = prev;
            }
            if (prev == null) {
                assert waiters.head == aSession;
                waiters.head = next;
            } else {
                prev.lockInfo.nextWaiter = next;
            }
            // The last waiter is gone, so the lock goes back to the shared list for its current
            // mode.
            if (isIdle()) {
                waiters = WaiterList.forType(getMode());
            }
        }

        private boolean canGrant(TransactionSession aSession, int type) {
            // Unowned: any mode. Read: unless write is held. Write: only a sole owner upgrading.
            // Update: only while every owner holds read. Any other type: never.
            if (session == null) {
                return true;
            } else {
                switch (type) {
                    case 0:
                        return getMode() != 1;
                    case 1:
                        return next == null && session == aSession;
                    case 2:
                        return getMode() == 0;
                    default:
                        return false;
                }
            }
        }

        public boolean tryGrant(TransactionSession aSession, int type,
            boolean alreadyOwned) {
            if (!canGrant(aSession, type)) {
                return false;
            }
            // Owners skip the queue order, so an upgrade is not held up by waiters that are
            // themselves blocked by the owner's lock.
            if (alreadyOwned) {
                return true;
            }
            SessionLockInfo lockInfo = aSession.lockInfo;

            // If the session isn't waiting, all waiters are ahead of it.

            TransactionSession s = lockInfo.waitingLock == null ? waiters.tail : lockInfo.prevWaiter;
            // The session is allowed to be granted if no session that's
            // waiting ahead of it wants a conflicting lock.
            while (s != null) {
                lockInfo = s.lockInfo;
                if (!lockInfo.deadlocked) {
                    assert lockInfo.waitingLock == this;
                    // A live waiter ahead conflicts when either side wants write or both want
                    // update. Deadlocked waiters are skipped because they are about to leave.
                    if (type == 1 || lockInfo.waitMode == 1
                        || type == 2
                        && lockInfo.waitMode == 2) {

                        return false;
                    }
                }
                s = lockInfo.prevWaiter;
            }
            return true;
        }

        public void wakeNext() {
            TransactionSession aSession = waiters.head;
            if (aSession != null) {
                SessionLockInfo lockInfo = aSession.lockInfo;
                int type = lockInfo.waitMode;
                // Only the queue head is woken, and only if its mode is grantable; it then runs
                // tryGrant itself.
                if (canGrant(aSession, type)) {
                    LockManager.notifyLock(lockInfo);
                }
            }
        }

        public RWLock releaseOwner(TransactionSession aSession) {
            SessionList sl = this;
            if (session == aSession) {
                // The session is at the head of the list, the head
                // will be the first to be granted the lock, so
                // some other session might be waiting for it.
                int type = getMode();
                // Non-head owners hold only read, so only the head needs downgrading.
                // Precondition: the session owns the lock.
                if (type != 0) {
                    setMode(0);
                    wakeNext();
                }
            } else {
                do {
                    sl = sl.next;
                } while (sl.session != aSession);
            }

            return sl.nextLock;
        }

        public RWLock removeOwner(TransactionSession aSession) {
            SessionList p, q, r;

            p = next;
            // Sole owner: clearing session leaves the lock unused if nobody waits.
            if (p == null) {
                assert session == aSession;
                session = null;
                return nextLock;
            }
            assert getMode() != 1;

            q = p.next;

            // The head leaves, so the second entry's session and chain link move into the head.
            // following is saved first because nextLock is overwritten. Mode drops to read because
            // only the head could hold update.
            if (session == aSession) {
                setMode(0);
                RWLock following = nextLock;
                next = q;
                session = p.session;
                nextLock = p.nextLock;
                return following;
            } else if (p.session == aSession) {
                next = q;
                return p.nextLock;
            } else {
                // Assumes aSession owns the lock; p trails q.
                while (true) {
                    r = q.next;
                    if (q.session == aSession) {
                        break;
                    }
                    p = q;
                    q = r;
                }
                p.next = q.next;
                return q.nextLock;
            }

        }

        public void printWaiters(PrintWriter pw, TransactionSession exclude) {
            boolean first = true;
            TransactionSession s = waiters.head;
            while (s != null) {
                if (s != exclude) {
                    if (first) {
                        pw.print("    blocks transaction:");
                        first = false;
                    }
                    pw.print(' ');
                    pw.print(s.getTransactionId());
                }
                s = s.lockInfo.nextWaiter;
            }
            if (!first) {
                pw.println();
            }
        }

        private static final class WaiterList {
            public TransactionSession head, tail;
            public int mode;

            static {
                // Assigning static finals declared further down is legal. Only reading them before
                // their declaration would fail to compile.
                READ = new WaiterList(0);
                WRITE = new WaiterList(1);
                UPDATE = new WaiterList(2);
            }

            public WaiterList(int type) {
                mode = type;
            }

            private static final WaiterList READ;
            private static final WaiterList WRITE;
            private static final WaiterList UPDATE;

            public static WaiterList forType(int type) {
                switch (type) {
                    case 0:
                        return READ;
                    case 1:
                        return WRITE;
                    case 2:
                        return UPDATE;
                    default:
                        // Types other than 0, 1 and 2 fail here, both when creating an RWLock and
                        // when setting the mode of an idle lock.
                        throw new MinetraException(MinetraException.INVALID_PARAMETER, "Unknown lock type " + type);
                }
            }

            public boolean isEmpty() {
                assert (head == null) == (tail == null);
                return head == null;
            }
        }

    }
}
