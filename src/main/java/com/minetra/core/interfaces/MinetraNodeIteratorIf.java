package com.minetra.core.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Iterator;

/**
 * Iterator that iterates over Node objects.
 *
 *
 */
public interface MinetraNodeIteratorIf extends Iterator<MinetraNodeIf> {

	/**
	 * Returns true if there are more elements.
     * 
	 * @return true if there are more elements
	 */
	public boolean hasNext();

    
	/**
	 * Returns the number of elements in the iterator.
     *
	 * @return the number of elements in the iterator
	 */
	public int size();

	/**
	 * Returns the next element. 
	 * @return the next element 
	 */
    public MinetraNodeIf next();

	/**
	 * Removes the current element.
	 */
    public void remove();

}
