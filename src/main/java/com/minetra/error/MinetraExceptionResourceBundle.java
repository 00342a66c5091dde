/*
 * Maps an error code to its bundle key, its decimal string.
 */
package com.minetra.error;

import java.util.ListResourceBundle;

public abstract class MinetraExceptionResourceBundle extends ListResourceBundle {

  public static String codeToKey(int errorCode) {
    return String.valueOf(errorCode);
  }
}
