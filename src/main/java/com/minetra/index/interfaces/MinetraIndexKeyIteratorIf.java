package com.minetra.index.interfaces;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;

import java.util.Iterator;

/**
 * Specific iterator that allows to obtain all the nodes related to the current
 * key.
 */
public interface MinetraIndexKeyIteratorIf extends Iterator<Object> {

   /**
    * Gets the nodes associated with the current key in this iterator.
    * @return the nodes associated with the current key in this iterator.
    */
   MinetraNodeIteratorIf getNodes();
}
