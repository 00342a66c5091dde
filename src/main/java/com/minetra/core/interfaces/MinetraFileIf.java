package com.minetra.core.interfaces;

/**
 * A file is a storage area for a database. Files are associated with segments.
 *
 */
public interface MinetraFileIf {

	/**
	 * Returns name of File.
	 *
	 */
	public String getFileName();

	/**
	 * Gets the segment this file belongs to.
	 *
	 */
	public MinetraSegmentIf getSegment();

	/**
	 * Returns the maximum size of this file.
	 *
	 *
	 */
	public long getMaxFileSize();


    /**
     * Maximum size for this file
     */
    public void setMaxFileSize(long size);

	/**
	 * Returns the current size of this file.
	 *
	 */
	public long getCurrentFileSize();

    
}
