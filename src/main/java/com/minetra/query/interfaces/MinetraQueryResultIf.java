package com.minetra.query.interfaces;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;

/**
 * The result of an XPath or XPointer query: a node set, a boolean, a string or a number.
 */
public interface MinetraQueryResultIf {

  short NODESET = 1;
  short BOOLEAN = 2;
  short STRING = 3;
  short NUMBER = 4;

  short getType();

  boolean getBooleanValue();

  double getNumberValue();

  String getStringValue();

  MinetraNodeIteratorIf getNodeSetValue();

  MinetraLocationIteratorIf getLocationSetValue();
}
