/*
 * Carries code INTERRUPTED, so getMessage yields that name plus any wrapped cause's message.
 */
package com.minetra.error;

public class MinetraInterruptedException extends MinetraException {

  public MinetraInterruptedException() {
    super(MinetraException.INTERRUPTED);
  }

  public MinetraInterruptedException(Throwable wrappedException) {
    super(MinetraException.INTERRUPTED, wrappedException);
  }
}
