package com.minetra.error;

/**
 * An <code>MinetraDeadlockException</code> is an implementation of a
 * <code>MinetraLockNotGrantedException</code>. It indicates that a deadlock situation was detected involving the lock
 * addressed by <code>lockId</code>.
 * 
 * @xhivespec Data
 */
public class MinetraDeadlockException extends MinetraLockNotGrantedException {

  /**
   * Constructor for <code>MinetraDeadlockException</code>. Constructs an <code>MinetraDeadlockException</code> by
   * specifying the <code>lockId</code> on which the lock was not granted.
   * 
   * @xhivespec Data
   * @param lockId
   *          The ID of the lock that was not acquired.
   */
  public MinetraDeadlockException(long lockId) {
    // Keeps the parent's LOCK_NOT_GRANTED code and hex id message, so handlers catching
    // MinetraLockNotGrantedException also receive deadlocks.
    super(lockId);
  }
}
