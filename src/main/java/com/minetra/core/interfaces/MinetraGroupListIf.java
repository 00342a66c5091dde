package com.minetra.core.interfaces;

import com.rc.retroweaver.runtime.Iterable_;

import java.util.Iterator;

/**
 * Extends Iterable_ from the retroweaver runtime instead of java.lang.Iterable. The iterator()
 * method is redeclared below so that it returns Iterator<MinetraGroupIf> rather than an untyped
 * iterator.
 */
public interface MinetraGroupListIf extends Iterable_ {


	/**
	 * Returns a previously defined user group.
	 *
	 */
	public MinetraGroupIf getGroup(String name);


	/**
	 * Returns an iterator iterating through all user groups in the current database.
	 *
	 */
	public Iterator<MinetraGroupIf> iterator();

	    /**
     * Creates a new user group.
     *
	 * @param groupName the name of the user group that has to be created.
     */
    public MinetraGroupIf addGroup(String groupName);
    
    
     /**
      * Deletes a user group.
      */
    public void removeGroup(MinetraGroupIf group);
    
    
    /**
     * Tells you whether a user group with the specified name exists in the
     * current database.
     * 
     * @param name the name of the group 
     * @return true if the group exists
     */
    public boolean hasGroup(String name);
    
    
    /**
     * @return the size of this list
     */
    public int size();
}
