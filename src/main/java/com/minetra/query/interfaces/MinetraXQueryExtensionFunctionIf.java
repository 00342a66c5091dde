package com.minetra.query.interfaces;

import java.util.Iterator;

/**
 * A Java function that a query calls, bound with MinetraXQueryQueryIf.setFunction or named in a
 * minetra:java call. Each argument comes as an iterator over its items; null entries in the
 * returned array are skipped.
 */
public interface MinetraXQueryExtensionFunctionIf {

  Object[] call(Iterator[] args);
}
