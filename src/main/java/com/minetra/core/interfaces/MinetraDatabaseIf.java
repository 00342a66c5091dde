package com.minetra.core.interfaces;

import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

/**
 *  Databases are part of a federation. Databases are named. A database contains
 * a library DOM tree and a collection of users and groups.
 *
 * <br> Every database object is also a locking context, so it can be locked
 * for reading, for updating or for writing.
 */

public interface MinetraDatabaseIf extends MinetraLockingContextIf {


	/**
	 * Name of default segment in a database
	 */
	public static final String DEFAULT_SEGMENT_NAME = "default";
	/**
	 * Name of RAM segment in a database.
	 */
	public static final String RAM_SEGMENT_NAME = "RAM_SEGMENT_NAME";



	/**
	 * @return the name of this database
	 */
	public String getName();


	/**
	 * @return the root library Node for this database
	 */
	public MinetraLibraryIf getRoot();

	/**
	 * @return the list of users in this database
	 */
	public MinetraUserListIf getUserList();

	/**
	 * @return the list of groups in this database
	 */
	public MinetraGroupListIf getGroupList();


	/**
	 * Creates a segment in this database
	 * @param segmentName the name of the segment
	 * @param fileName the name of the default file in the new segment
	 * @param size the size of the default file in the new segment
	 * @return the newly created segment
	 */
    public MinetraSegmentIf createSegment(String segmentName, String fileName, long size);


    /**
	 * Creates a temporary segment in this database
	 * @param segmentName the name of the segment
	 * @param fileName the name of the default file in the new segment
	 * @param size the size of the default file in the new segment
	 * @return the newly created segment
	 */
    public MinetraSegmentIf createTemporaryDataSegment(String segmentName,
                                              String fileName, long size);

    /**
     * @return the default segment of the database
     *
     */
    public MinetraSegmentIf getDefaultSegment();


    /**
     * Returns the segment with the given name
     *
     * @param segmentName name of segment
     * @return the segment
     */
    public MinetraSegmentIf getSegment(String segmentName);


    /**
     * returns all segments in this database
     *
     * @return an iterator iterating over all segments
     */
    public Iterator<? extends MinetraSegmentIf> getSegments();


    /**
     * Sets the name of the temporary data segment.
     */
    public void setTemporaryDataSegment(String segmentName);


    /**
     * Get the name of the temporary data segment.
     */
    public String getTemporaryDataSegment();


    /**
     * Deserializes a root library from the specified InputStream object.
     *
     * @param is The input stream from which the root library will be read
     */
    public void deserializeRootLibrary(InputStream is) throws IOException;
    
    /**
     * Serializes users
     */
    public void serializeUsers(OutputStream os) throws IOException;
    /**
     * Counterpart of serializeUsers, reading users back from the given stream. An IOException from
     * the stream is passed on to the caller, not handled here. The users read this way belong to
     * this database, whose list is returned by getUserList.
     */
    public void deserializeUsers(InputStream is) throws IOException;

}
