package com.minetra.core.interfaces;

import com.rc.retroweaver.runtime.Iterable_;

import java.util.Iterator;

/**
 * List of users in a database.
 * 
 * @see MinetraUserIf
 */
public interface MinetraUserListIf extends Iterable_ 
{
    /**
     * Returns the user with the specified name.
     */
    public MinetraUserIf getUser(String name);

    
    /**
     * Returns an iterator that iterates over all users in this list
     * 
     * @return an iterator that iterates over all users in this list
     */
    public Iterator<MinetraUserIf> iterator();
   
    /**
     * returns the size of the current user list.
     * 
     * @return the size of this user list
     */
    public int size();

    /**
     * Tells you whether a user with the specified name exists in the current user list.
     *
     * @param uName the name of the user
     * @return true if the user is in the list
     *
     */
    public boolean hasUser(String uName);
    
    
    /**
     * Removes the specified user from the user list.
     * 
     * @param user the user that has to be removed from the list
     */
    public void removeUser(MinetraUserIf user);
    
    
    /**
     * Adds a user with the specified password to the user list.
     *
     * @param uName the name of the new user
     * @param password the password for the new user
     */
    public MinetraUserIf addUser(String uName, String password);
}
