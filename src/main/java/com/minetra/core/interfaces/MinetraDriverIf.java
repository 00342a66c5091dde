package com.minetra.core.interfaces;

import com.minetra.dom.xlink.interfaces.MinetraXLinkUtilIf;
import com.minetra.security.MinetraSecurityConfigIf;
import com.minetra.util.interfaces.MinetraCSVFileLoaderIf;
import com.minetra.util.interfaces.MinetraFormatterIf;
import com.minetra.util.interfaces.MinetraFtsUtilIf;
import com.minetra.util.interfaces.MinetraSQLDataLoaderIf;
import com.minetra.util.interfaces.MinetraSqlLoaderIf;
import com.minetra.util.interfaces.MinetraTransformerIf;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;

import javax.net.SocketFactory;

import org.w3c.dom.traversal.DocumentTraversal;

/**
 * A Driver implements access to a collection of federated databases, distributed
 * over a collection of files.
 * <br>
 * There can be multiple databases per federation.
 * 
 *
 */
public interface MinetraDriverIf
{
	/**
	 * Observes events on the driver.
	 * 
	 *
	 */
	public interface MinetraDriverObserverIf
	{
		/**
		 * Indicates that the driver has halted
		 */
		public static final int DRIVER_HALTED = 1;
		/**
		 * Callback method
		 */
		public void notify(int severity, MinetraDriverIf driver, Object argument);
	}
	
	/**
	 * Initializes this driver with the given page cache
	 * 
	 */
	public void init(MinetraPageCacheIf pageCache);

	/**
	 * Starts the listener thread that accepts connections on the socket.
	 */
	public void startListenerThread(ServerSocket socket);

	/**
	 * Accepts a connection on the socket.
	 */
	public void acceptConnection(Socket conn);

	/**
	 * Creates a session.
	 */
	public MinetraSessionIf createSession();

	/**
	 * Creates a session with the given name.
	 */
	public MinetraSessionIf createSession(String sessionName);

	/**
	 * Closes this driver.
	 * 
	 */
	public void close();

	/**
	 * @return the value of the given property
	 */
	public String getStringProperty(String property);
	
	/**
	 * Counterpart of getStringProperty. Keys and values are both plain strings, so numeric or
	 * boolean settings have to be given in text form.
	 */
	public void setStringProperty(String key, String value);

	/**
	 * Get a SQL statement loader.
	 */
	public MinetraSqlLoaderIf getSqlLoader();


	
    /**
     * Not to be confused with getSqlLoader: the names differ only in letter case, and they return
     * different types. This one takes three strings (driver name, connection and init), while
     * getSqlLoader takes none.
     */
    public MinetraSQLDataLoaderIf getSQLDataLoader(String driverName, String connection, String init);

    /**
     * The CSV source is the caller's input stream, not a file name.
     */
    public MinetraCSVFileLoaderIf getCSVFileLoader(InputStream in);
	/**
	 * Returns a DocumentTraversal object, that can be used for traversing
	 * a Node tree.
	 * 
	 */
	public DocumentTraversal getDocumentTraversal();

	
	public MinetraFormatterIf getFormatter();

	public MinetraTransformerIf getTransformer();
	
	public MinetraXLinkUtilIf getXLinkUtil();
	
	public MinetraFtsUtilIf getFtsUtil();
	
	/**
	 * Sets the class loader that will be used to dynamically load Java classes.
	 */
	public void setUserClassLoader(ClassLoader classLoader);

	/**
	 * @return String with the name of the federation boot file.
	 */
	public String getFederationBootFileName();
	
	/**
	 * returns the license key.
	 * 
	 * @return String with the license key.
	 */
	public String getLicenseKey();
	

	/**
	 * Output goes to the caller's PrintWriter.
	 */
	public void printSessionInformation(PrintWriter out);

	/**
	 * Same signature as MinetraFederationIf.getDatabaseNames: an iterator of database names.
	 */
	public Iterator<String> getDatabaseNames();

	/**
	 * Returns the security configuration information.
	 */
	public MinetraSecurityConfigIf getSecurityConfig();
	
	/**
	 * Initializes this driver with the given page cache and socket factory
	 * 
	 */
	public void init(MinetraPageCacheIf pageCache, SocketFactory factory);
	
	/**
	 * Create new pagecache, and init driver with this pagecache
	 */
	public void init(int cacheSize);

	/**
	 * Create new pagecache, and init driver with this pagecache
	 */
	public void init(int cacheSize, SocketFactory factory);

	/**
	 * Init comes in four overloads: two take an existing page cache and two take a cache size from
	 * which a new cache is created. Each pair has a variant with a socket factory.
	 */
	public boolean isInitialized();

	
	/**
	 * Takes the database name and a file name, both as plain strings.
	 */
	public void configureReplicator(String dbName, String fileName);
	
	/**
	 * Values are typed only as Number, so callers must read them through intValue, longValue or
	 * doubleValue rather than casting to one boxed type.
	 */
	public Map<String, Number> getStatistics();
	
	/**
	 * Adds an observer for driver events.
	 */
	public void addObserver(MinetraDriverObserverIf observer);
	
	/**
	 * Gets the path mapper of this driver.
	 * 
	 * @return the path mapper
	 */
	public MinetraFederationFactoryIf.PathMapper getPathMapper();

	/**
	 * Sets the path mapper of this driver.
	 * 
	 */
	public void setPathMapper(MinetraFederationFactoryIf.PathMapper p);
	
	
	

		

	/**
	 * Gets the maximum number of data files that can be simultaneously open.
	 * 
	 */
    public int getMaxOpenDataFiles();

	/**
	 * Sets the maximum number of data files that can be simultaneously open.
	 * 
	 */
	public void setMaxOpenDataFiles(int max);
	
}
