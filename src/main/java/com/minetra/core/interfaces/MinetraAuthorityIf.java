package com.minetra.core.interfaces;

import java.util.Map;

/**
 * This class defines the authority settings for this item.
 *
 *
 * <br/>An authority setting is an integer similar to UNIX access rights,
 * that controls what users are allowed to do with this object, along with additional
 * permissions for specific users or groups. <br>
 *  <table>
 * <tr><td><b>Values</b></td><td><b>Description</b></td></tr>
 * <tr><td>0</td><td>No access</td></tr>
 * <tr><td>4</td><td>Read</td></tr>
 * <tr><td>5</td><td>Read/execute</td></tr>
 * <tr><td>6</td><td>Read/write</td></tr>
 * <tr><td>7</td><td>Read/write/execute</td></tr>
 *</table>
 */
public interface MinetraAuthorityIf {

	/**
	 * Can read this object
	 */
    public final short READ_ACCESS = 4;
	/**
	 * Can read/modify this object
	 */
    public final short READ_WRITE_ACCESS = 6;
    /**
     * Can read/execute this object
     */
    public final short READ_EXECUTE_ACCESS = 5;
    /**
     * Can read/modify/execute this object
     */
	public final short READ_WRITE_EXECUTE_ACCESS = 7;
	
	/**
     * Has no access for this object
     */
	public final short NO_ACCESS = 0;

	/**
	 * Authority values follow the class table: 0, 4, 5, 6 or 7. The access constants are short, so
	 * they widen to int here without a cast.
	 */
	public void setOwnerAuthority(int authority);
	public void setGroupAuthority(int authority);
	public void setOtherAuthority(int authority);
	
	public int getOwnerAuthority();
	public int getGroupAuthority();
	public int getOtherAuthority();
	
	public void setGroup(MinetraGroupIf group);
	public void setOwner(MinetraUserIf owner);
	public MinetraUserIf getOwner();
	public MinetraGroupIf getGroup();
	
	/**
	 * Per the class table, execute is set in 5 and 7, write in 6 and 7, and read in 4 through 7.
	 */
	public boolean isExecutable();
	public boolean isWritable();
	public boolean isReadable();
	
	/**
	 * Values are Short, matching the access constants. Keys are plain Object, so any key type
	 * compiles; the class comment describes them as specific users or groups.
	 */
	public Map<Object, Short> getAdditionalPermissions();

}
