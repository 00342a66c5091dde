package com.minetra.core.interfaces;

import java.util.Iterator;

/**
 * A segment contains a set of database files. Segments are named.
 *	
 *
 */
public interface MinetraSegmentIf
{
	
	 /**
     * Returns the database this segment belongs to.
     * 
     * @return the database this segment belongs to
     */
    public MinetraDatabaseIf getDatabase();
    
	/**
	 * Adds a data file to this segment.
     *
	 * @param fn the name of the data file
	 * @param maxSize the maximum size of this data file
     * @return the newly created data file
	 */
	public MinetraFileIf addFile(String fn,  long maxSize);
	

	/**
	 * Returns the ID representing this segment.
	 *
	 * @return the ID for this segment
	 */
    public String getId();

	
	/**
     * Returns the default file for this segment.
     *
     * @return the default file for this segment
	 */
	public MinetraFileIf getDefaultFile();

	
	/**
	 * Returns the number of bytes available for new data.
     * 
     * @return the free space in this segment
	 */
	public long getFreeSpace();

	/**
	 * Returns an Iterator object that iterates over all files
	 * in this segment.
	 *
	 * @return Iterator object that iterates over all files in this segment
	 */
	public Iterator<? extends MinetraFileIf> getFiles();

    /**
     * Deletes this segment
     */
    public void delete();

    /**
     * Returns whether this segment is temporary.
     * 
     * @return whether this segment is temporary.
     *
     */
    public boolean isTemporary();
}
