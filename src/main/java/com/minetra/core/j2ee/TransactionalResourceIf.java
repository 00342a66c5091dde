package com.minetra.core.j2ee;

import com.minetra.core.interfaces.MinetraSessionIf;

import javax.transaction.xa.XAResource;

/**
 * XA resource that also exposes its session and can run local transactions outside XA.
 */
public interface TransactionalResourceIf extends XAResource {

  static final int WAIT = -1; // wait option: locks are waited for.

  static final int NO_WAIT = 0; // wait option: locks are not waited for.

  void destroy();

  MinetraSessionIf getSession();

  /**
   * Expects WAIT (-1) or NO_WAIT (0) as defined above.
   */
  void setWaitOption(int lockTimeout);

  void setReadOnlyMode(boolean readonly);

  void beginLocalTx();

  void commitLocalTx();

  void rollbackLocalTx();
}
