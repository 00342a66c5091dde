/*
 * Declares a cursor that moves among nodes under a root.
 */
package com.minetra.dom.interfaces;

import org.w3c.dom.Node;

public interface MinetraTreeWalkerIf {

  Node getRoot();

  Node nextNode();

  Node previousNode();

  Node lastNode();

  Node firstNode();

  Node currentNode();

}
