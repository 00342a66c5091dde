package com.minetra.dom.interfaces;

import org.w3c.dom.Node;

/**
 * A job that MinetraNodeIf.apply and the traverse methods call with each node they visit.
 */
public interface MinetraFunctionIf {

  void call(Node node);
}
