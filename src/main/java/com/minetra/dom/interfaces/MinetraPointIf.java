/*
 * Describes a position as a container node plus an integer index.
 */
package com.minetra.dom.interfaces;

import org.w3c.dom.Node;

public interface MinetraPointIf {

  Node getContainerNode();

  int getIndex();

}
