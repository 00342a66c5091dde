package com.minetra.dom.interfaces;

/**
 * A range location, from a start point to an end point.
 */
public interface MinetraRangeIf {

  MinetraPointIf getStartPoint();

  MinetraPointIf getEndPoint();
}
