package com.minetra.error;

/**
 * An <code>MinetraLockNotGrantedException</code> is an implementation of an <code>MinetraException</code>. It indicates
 * that a lock that was requested was not granted.
 * 
 * @xhivespec Data
 */
public class MinetraLockNotGrantedException extends MinetraException {

  /**
   * The raw id is kept because the message parameter holds only its hex text.
   */
  private final long lockId; 
  
  /**
   * Constructor of <code>MinetraLockNotGrantedException</code>. Constructs an <code>MinetraLockNotGrantedException</code>
   * by specifying the <code>lockId</code> on which the lock was not granted.
   * 
   * @xhivespec Data
   * @param lockId
   *          The ID of the lock that was not acquired.
   */
  public MinetraLockNotGrantedException(long lockId) {
    // The message shows the id in unsigned hex: 255 gives "ff", -1 gives "ffffffffffffffff".
    super(MinetraException.LOCK_NOT_GRANTED, Long.toHexString(lockId));
    this.lockId = lockId;
  }

  /**
   * Constructor of <code>MinetraLockNotGrantedException</code>. Constructs an <code>MinetraLockNotGrantedException</code>
   * by specifying the <code>lockId</code> on which the lock was not granted.
   * 
   * @xhivespec Data
   * @param lockId
   *          The ID of the lock that was not acquired.
   * @param wrappedException
   *          The stacktrace of the throwable that was wrapped.
   */
  public MinetraLockNotGrantedException(long lockId, Throwable wrappedException) {
    // Same hex message, with the cause's text appended after ", Original message: ".
    super(MinetraException.LOCK_NOT_GRANTED, wrappedException, Long.toHexString(lockId));
    this.lockId = lockId;
  }

  /**
   * Gets the lock ID of the lock that caused the exception.
   * @return the id of the lock that failed.
   */
  public long getId() {
    return lockId;
  }
}
