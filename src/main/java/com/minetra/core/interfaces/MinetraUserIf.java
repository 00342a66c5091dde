package com.minetra.core.interfaces;

import java.util.Iterator;

/**
 * This interface offers functions to get existing user data
 * and to change the user password.
 *
 *
 */
public interface MinetraUserIf {

    /**
     * Returns the name of the user.
	 *
	 */
	public String getName();

	/**
	 * Adds the user to a group.
	 *
	 * @param group the group to which the user must be added
	 */
	public void addGroup(MinetraGroupIf group);

	/**
	 * Removes the user from a group.
	 *
	 * @param group the group from which the user must be removed
	 */
	public void removeGroup(MinetraGroupIf group);


    /**
     * Changes the password of the user from an old password to a new password.
	 *
	 *
	 */
	public void setPassword(String oldPassword, String newPassword);

    /**
     * Returns an iterator iterating through all user groups this user is a member of.
     *
     * @return an iterator iterating through all user groups this user is a member of
     */
	public Iterator<? extends MinetraGroupIf> groups();
	
	/**
	 * Tells you whether this user is an administrator.
	 * 
	 * @return {@code true} if this user is an administrator
	 */
	public boolean isAdministrator();
}
