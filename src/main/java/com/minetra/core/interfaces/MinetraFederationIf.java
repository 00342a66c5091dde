package com.minetra.core.interfaces;

import java.io.IOException;
import java.io.PrintStream;
import java.net.SocketAddress;
import java.nio.channels.WritableByteChannel;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * A Federation is a collection of databases, distributed over a collection
 * of files.
 * <br>
 * There can be multiple databases per federation.
 *	
 *
 */

public interface MinetraFederationIf
{
    /**
     * Constant for use with backup methods
     */
    public static final int BACKUP_INCREMENTAL = 1;
    /**
     * Constant for use with backup methods
     */
    public static final int BACKUP_KEEP_LOG_FILES = 2;
    /**
     * Constant for use with backup methods
     */
    public static final int BACKUP_STANDALONE = 4;    

    /**
     * Constant for use with <code>suspendDiskWrites()</code>
     */
    public static final int SUSPEND_FLUSH_CACHE = 1;
    /**
     * Constant for use with <code>suspendDiskWrites()</code>
     */
    public static final int SUSPEND_CHECKPOINT = 2;
    /**
     * Constant for use with <code>suspendDiskWrites()</code>
     */
    public static final int SUSPEND_SYNC = 4;


	/**
	 * Creates a new named database in this federation.
	 *
	 */
	public MinetraDatabaseIf createDatabase(String databaseName, String adminPassword);


	/**
	 * Creates a new named database in this federation.
	 *
	 */
	public MinetraDatabaseIf createDatabase(String databaseName, 
			String adminPword, String path, long maxSegmentSize);

	/**
	 * Creates a new named database in this federation.
	 *
	 */
	public MinetraDatabaseIf createDatabase(String databaseName,
										  String adminPassword,
                                          String initStatements,
                                          PrintStream dbLog) throws SAXException,IOException;

	
	/**
	 * Takes the database name, the same name returned by getDatabaseNames and tested by
	 * hasDatabase.
	 */
	public void deleteDatabase(String name);

	/**
	 * @return an iterator over the names for the databases in this federation
	 */
	public Iterator<String> getDatabaseNames();

	/**
	 * Looks for this database.
	 * 
	 * @param databaseName name of the database
	 * @return true if the database exists
	 */
	public boolean hasDatabase(String databaseName);

	/**
	 * Sets the super user password.
	 *
	 */
	public void setSuperUserPassword(String password);


	/**
	 * Sets the license key.
	 *
	 */
	public void setLicenseKey(String licenseKey);

	/**
	 * Gets the named database from the federation.
	 *
	 */
	public MinetraDatabaseIf getDatabase(String databaseName);


	/**
	 * Gets the schema version of the federation
	 * 
	 */
    public String getSchemaVersion();


	/**
	 * Tells you whether log files will be kept
	 * 
	 */
	public boolean getKeepLogFiles();


	/**
	 * Sets whether log files will be kept.
	 *
	 */
	public void setKeepLogFiles(boolean on);


	/**
	 * Backs up this federation.
	 * The mode flag can be any combination of
	 * <ul><li>BACKUP_INCREMENTAL
	 * <li>BACKUP_KEEP_LOG_FILES
	 * <li>BACKUP_STANDALONE </ul>
	 *
	 * @param os the channel to which the backup will be written
	 * @param mode backup mode
	 */
	public void backup(WritableByteChannel os, int mode);

	/**
	 * Replicators are identified only by their connect string. The same string is given to
	 * unregisterReplicator and replicateFully, and getReplicators yields these strings.
	 */
	public void registerReplicator(String connectString);
	
	/**
	 * Takes the connect string that was given to registerReplicator.
	 */
	public void unregisterReplicator(String connectString);
	
	/**
	 * Yields the connect strings of registered replicators, as plain strings.
	 */
	public Iterator<String> getReplicators();
	
	/**
	 * The path mapper maps database file names to other paths, as restoreFederation does. The
	 * connect string names the replicator, as in registerReplicator.
	 */
	public void replicateFully(String connectString, MinetraFederationFactoryIf.PathMapper pathMapper);
	
    /**
     * Shuts down this federation.
     * 
     * @param options shutdown options
     */
    public void shutdown(String[] options);

    /**
     * Suspends disk writes of the federation.
     * 
     * @param mode OR-ed combination of <code>SUSPEND_FLUSH_CACHE</code>,
     * <code>SUSPEND_CHECKPOINT</code> and <code>SUSPEND_SYNC</code>
     */
    public void suspendDiskWrites(int mode);


    /**
     * Resumes disk writes after <code>suspendDiskWrites()</code>.
     * 
     *
     */
    public void resumeDiskWrites();


    /**
     * Gets the list of remote connections. Can be used in combination with
     * <code>closeRemoteConnection()</code>.
     * 
     */
	public List<SocketAddress> getRemoteConnections();

	/**
	 * Closes a remote connection.
	 *
	 */
	public boolean closeRemoteConnection(SocketAddress conn);

   
}
