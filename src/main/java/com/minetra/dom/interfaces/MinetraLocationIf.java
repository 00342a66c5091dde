package com.minetra.dom.interfaces;

/**
 * A location that an XPointer or XPath query gives: a node, a point or a range.
 */
public interface MinetraLocationIf {

  /**
   * The node type of a node, or the type code of a point or a range.
   */
  short getLocationType();
}
