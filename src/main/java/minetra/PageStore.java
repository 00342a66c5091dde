package minetra;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;
import com.minetra.security.MinetraSecurityConfigIf;

import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;

/** Abstract base class for access to a location containing X-Hive databases.
 * This may be a local filesystem, a remote location accessed through
 * a socket, or a replicated connection.
 */
public abstract class PageStore extends ThreadGroup implements MinetraSecurityConfigIf
{

  /** Get a new database instance for this location.
   * @param filename The name of the file on this location.
   */
  public abstract AbstractSession newSession(String filename);

  public abstract void init();

  /** Add all registered addresses for this PageStore to the supplied list.
   */
  public abstract void collectAddresses(List/*<SocketAddress>*/ results);
    
  /** Returns true if the server for this PageStore is bound to the given address.
   */
  public abstract boolean isBound(SocketAddress addr);

  public abstract String getLocation();

  public abstract void printStatus(PrintWriter out);

  public abstract String getMasterHost();
  
  /** Stops the given replicators; the first step of shutdownReplicators.
   * @param replicatorIds the ids of the replicators to stop.
   */
  public abstract void stopReplicators(String[] replicatorIds, boolean wait);

  /** Removes the given replicators after the listeners have been stopped.
   * @param replicatorIds a list of the ids of all replicators
   * to remove.
   */
  public abstract void removeReplicators(String[] replicatorIds);

  public abstract Iterator/*<String>*/ iterateReplicatorIds();

  /** Configure a single datablock for this PageStore.
   * @param replicatorName The name of a replicator which will configure the datablock.
   * @param name The filename of the datablock to be configured.
   * @param type The datablock type to use for the datablock.
   */
  public abstract void configure(String replicatorName, String name, String type);

  /**
   * Created with a null socket; acceptSocket hands it sockets accepted elsewhere.
   */
  private final ConnectionListener localListener;
  
  public abstract int getPort();
  public abstract void setPort(int number);

  /** The listeners, including the local one.
   */
  private final List/*<ConnectionListener>*/ listeners =
    Collections.synchronizedList(new LinkedList());
  
  /** Create a PageStore which points to a location containing
   * X-Hive databases.
   */
  public PageStore(FederationDriver drv, PageCache pageCache)
  {
    // A daemon thread group is destroyed automatically once its last thread ends.
    super("X-Hive/DB ThreadGroup");
    setDaemon(true);
    this.driver = drv;
    this.pageCache = new BufferManager(this,pageCache);
    localListener = new ConnectionListener(this,null);
    // The local listener is always the first element of the list.
    listeners.add(localListener);
  }

  /**
   * Remote store reached through a socket.
   */
  public static PageStore create(FederationDriver drv,
                                 String host, int port,
                                 boolean ssl, SocketFactory sf,
                                 PageCache pageCache)
  {
    return new SocketClientSession(drv, host, port, ssl, sf, pageCache);
  }

  /**
   * Local store with no master: null host, port 0, no SSL, no replicator id.
   */
  public static PageStore create(FederationDriver drv,
                                 String root, PageCache pageCache,
                                 MinetraFederationFactoryIf.PathMapper mapper)
  {
    return new ServerCore(drv, root, pageCache,
                          null, 0, false, null, null, mapper);
  }

  /**
   * Store that replicates from the given master.
   */
  public static PageStore create(FederationDriver drv,
                                 String base, PageCache pageCache,
                                 String masterhost, int masterport,
                                 boolean masterSSL, SocketFactory masterSocketFactory,
                                 String replicatorId, MinetraFederationFactoryIf.PathMapper mapper)
  {
    return new ServerCore(drv, base, pageCache,
                          masterhost, masterport,masterSSL,masterSocketFactory,
                          replicatorId, mapper);
  }

  public FederationDriver getDriver()
  {
    return driver;
  }
  
  public final void addListener(ServerSocket socket)
  {
    // A null socket is ignored, so no listener is added.
    if(socket != null) {
    ConnectionListener listener = new ConnectionListener(this,socket);
    listeners.add(listener);
    }
  }

  public final void acceptSocket(Socket socket)
  {
    localListener.dispatchConnection(socket);
  }
    
  public void removeListener(ConnectionListener listener)
  {
    listeners.remove(listener);
  }
   
  /** Get the currently configured maximum cache size for one database.
   * @return The number of pages which each database using this PageStore
   * is allowed to cache in memory.
   */
  public final int getCacheSize()
  {
    return pageLimit;
  }
  
  /** Set the maximum number of cached pages; together they must fit
   * in the maximum memory of the JVM.
   */
  public final void setCacheSize(int ix)
  {
    long maxMemory = Runtime.getRuntime().maxMemory();
    // Multiplied as long so large values don't wrap around; for example 100000 * 50000 =
    // 5,000,000,000 is above Integer.MAX_VALUE.
    if((long)ix * pageCache.getCachePages() >= maxMemory)
      throw new MinetraException(MinetraException.INVALID_PARAMETER, "Too many cache pages for maximum JVM memory");
    // Stays 0 until this is first called.
    pageLimit = ix;
  }

  public abstract Map/*<String,Number>*/ computeStatistics();

  private Map/*<String,Number>*/ statistics;
  
  public final Map getStatistics()
  {
    // Computed on first call; later calls return the same map.
    if (statistics == null) statistics = computeStatistics();
    return statistics;
  }

  /** Size in bytes of the pages of this store (the cache size field holds it). */
  public final int getPageSize() {
    return getCacheSize();
  }

  public final BufferManager getPageCache() {
    return pageCache;
  }

  private final FederationDriver driver;

  private BufferManager pageCache;

  private int pageLimit;
  
  public static final int getFileNumber(long pageid) {
    // The file number is the top 30 bits of the page id; the low 34 bits are dropped. For example
    // (5L << 34) | 123 gives 5. The unsigned shift leaves at most 30 bits, so the int cast loses
    // nothing.
    return (int)(pageid >>> 34);
  }

  public final ClassLoader getClassLoader()
  {
    return driver.getUserClassLoader();
  }

  public final List/*<SocketAddress>*/ getAddresses()
  {
    List/*<SocketAddress>*/ result = new ArrayList();

    Iterator/*<ConnectionListener>*/ listenerIt = new LinkedList(listeners).iterator();
    while(listenerIt.hasNext()) {
      ConnectionListener l = (ConnectionListener) listenerIt.next();
      l.collectAddresses(result);
    }
    // Listener addresses come first, then those the store registers itself; callers get a
    // read-only list.
    collectAddresses(result);
    return Collections.unmodifiableList(result);
  }
    
  public final boolean isListeningOn(SocketAddress addr)
  {
    // Every listener is asked before the store's own binding is checked.
    boolean result = false;
    Iterator it = new LinkedList(listeners).iterator();
    while(it.hasNext()) {
      ConnectionListener l = (ConnectionListener) it.next();
      if(l.hasAddress(addr)) {
        result = true;
      }
    }
    if(isBound(addr)) {
      result = true;
    }
    return result;
  }

  public final void closeListener(SocketAddress addr)
  {
    Iterator it = new LinkedList(listeners).iterator();
    while(it.hasNext()) {
      ConnectionListener l = (ConnectionListener) it.next();
      if(l.hasBackupAddress(addr)) {
        break;
      }
    }
  }

  public final void stopListeners()
  {
    // Loops over a copy, so changes to the list during shutdown do not disturb the iteration.
    LinkedList copy = new LinkedList(listeners);
    Iterator it = copy.iterator();
    while(it.hasNext()) {
      ConnectionListener listener = (ConnectionListener) it.next();
      listener.shutdown();
    }
  }
    
  public final void startListeners()
  {
    LinkedList copy = new LinkedList(listeners);
    Iterator it = copy.iterator();
    while(it.hasNext()) {
      ConnectionListener l = (ConnectionListener) it.next();
      l.closeReceivers();
    }
  }
    
  public final void shutdownReplicators(String[] replicatorIds, boolean wait)
  {
    // The order matters: replicators stop first, then listeners, and only then are the replicators
    // removed.
    stopReplicators(replicatorIds,wait);
    stopListeners();
    removeReplicators(replicatorIds);
    // getPageCache returns null after this.
    pageCache = null;
  }

  public void handleError(Throwable exc)
  {
    // Every error passed here goes to the driver's fatal-error handler.
    driver.onFatalError(exc);
  }
  
}
