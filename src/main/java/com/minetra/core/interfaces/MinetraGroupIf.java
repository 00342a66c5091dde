package com.minetra.core.interfaces;

import java.util.Iterator;

/**
 * This interface covers the management of user groups.
 */
public interface MinetraGroupIf {

	/**
	 * Returns the name of the user group.
	 *
	 */
	public String getName();

	/**
	 * Checks whether the specified user is a member of this user group.
	 *
	 */
	public boolean isMember(MinetraUserIf user);

	/**
	 * Returns an iterator iterating over all users that are a member of
	 * this group.
	 *
	 *
	 */
	 public Iterator<? extends MinetraUserIf> users();




}
