package com.minetra.error;

/**
 * Each check throws MinetraException with the given errno when it fails and does nothing otherwise.
 */
public class Assert {

  public static void notNull(Object o, int errno) {
    if (o == null)
      throw new MinetraException(errno);
  }

  /**
   * A null str throws NullPointerException here, not MinetraException; only "" is rejected with
   * errno.
   */
  public static void notEmpty(String str, int errno) {
    if (str.equals("")) 
      throw new MinetraException(errno);
  }
  
  public static void isNull(Object o, int errno) {
    if (o != null)
      throw new MinetraException(errno);
  }

  public static void isTrue(boolean ok, int errno) {
    if (!ok)
      throw new MinetraException(errno);
  }
  
  public static void isTrue(boolean ok, int errno, String param) {
    if (!ok)
      throw new MinetraException(errno, param);
  }
  
  public static void isFalse(boolean ok, int errno) {
    if (ok)
      throw new MinetraException(errno);
  }

  public static void isFalse(boolean ok, int errno, String param) {
    if (ok)
      throw new MinetraException(errno, param);
  }

  /**
   * Code 100 is INVALID_PARAMETER, whose template is "{0}", so the method name is the whole
   * message text.
   */
  public static void paramNotNull(Object o, String method) {
    if (o == null)
      throw new MinetraException(MinetraException.INVALID_PARAMETER, method);
  }

  /**
   * Null is accepted; only the empty string fails.
   */
  public static void paramNotEmpty(String str, String method) {
    if (str == null) {
      // OK
    } else if (str.equals("")) {
      throw new MinetraException(MinetraException.INVALID_PARAMETER, method);
    }
  }


}
