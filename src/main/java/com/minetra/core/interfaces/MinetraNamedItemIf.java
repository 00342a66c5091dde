package com.minetra.core.interfaces;

import java.util.Date;

/**
	 * Base interface for named items.
	 * <br/>It provides functions that return common properties for named items:
	 * <br/><b>Name</b>; the name of this item
	 * <br/><b>Description</b>; a description of this item
	 * <br/><b>Owner</b>, the owner of this item
	 * <br/><b>Date creation</b>; date and time of creation of this item
	 * <br/><b>Date last modified</b>; date and time of last modification of this item
	 * <br/><b>Authority</b>; authorization of this item
	 *
	 *
	 */
public interface MinetraNamedItemIf {

	/**
	 * Gets the authority of this item.
	 * @return the authority of this item
	 */
	public MinetraAuthorityIf getAuthority();

	/**
     * Returns the date and time of creation of this item.
	 *
	 * @return the date and time this item was created
	 */
	public Date getCreated();

	/**
	 * Returns the description of this item.
	 *
	 * @return the description of this item
	 */
	public String getDescription();

	/**
     * Returns the date and time this item was last modified.
	 *
	 *        
	 * @return the date and time this item was last modified
	 */
	public Date getLastModified();

	/**
	 * Returns the name of this item.
	 *
	 * @return the name of this item
	 */
	public String getName();

	/**
	 * Returns the owner of this item.
	 *
	 * @return the owner of this item
	 */
	public MinetraUserIf getOwner();

	/**
	 * Sets the description this item.
	 *
	 * @param description the description for this item
	 */
	void setDescription(String description);


    /**
     * Gives this item a new name.
     *
     */
	public void setName(String name);

}
