package com.minetra.core.interfaces;

import com.minetra.dom.interfaces.MinetraLocationIf;

/**
 *  Iterator over a list of locations
 *
 *
 */
public interface MinetraLocationIteratorIf  {

    /**
     * Returns whether there are more locations in this location list.
     * 
     * @return true if there are more locations in this location
     * list.
     */
    public boolean hasNext();

    /**
     * Returns whether there are previous locations in this location list.
     * 
     * @return true if there are previous locations in this location
     * list.
     */
    public boolean hasPrevious();

    /**
     * Returns the size of this location list.
     * 
     * @return size of this location list.
     */
    public int size();

    /**
     * Returns the next location in this location list.
     *
     * @return the next location.
     */
    public MinetraLocationIf next();

    /**
     * Returns the previous location in this location list.
     *
     * @return the previous location.
     */
    public MinetraLocationIf previous();
}
