package minetra;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.j2ee.ResourceFactoryIf;
import com.minetra.core.j2ee.TransactionalResourceIf;
import com.minetra.dom.xlink.interfaces.MinetraXLinkUtilIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.SocketFactory;

import org.w3c.dom.traversal.DocumentTraversal;

public class FederationDriver implements MinetraDriverIf, ResourceFactoryIf {
    public static String version5Name = "X-Hive/DB 5.0";
    public static String version7Name = "X-Hive/DB 7.0.0";
    /**
     * Keyed by the resolved boot file name, so a .properties name and the database location it
     * names share one driver.
     */
    private static final HashMap<String, FederationDriver> driversByName = new HashMap();
    /**
     * Set on every getOrCreate call and returned by getInstance, which gives null before the first
     * call.
     */
    private static FederationDriver lastDriver;
    private ClassLoader userClassLoader = null;
    private String federationBootFileName;
    /**
     * Null until init succeeds and again after close, storeClosed or onFatalError;
     * checkInitialized and the pre-init setters test it.
     */
    private PageStore core;
    /**
     * masterAddress and replicatorId are either both set or both null, as configureReplicator
     * enforces; a non-null master makes connect open the store as a replicator.
     */
    private String masterAddress;
    private String replicatorId;
    private MinetraFederationFactoryIf.PathMapper pathMapper;
    private XaSessionRegistry transactionalResource;
    private final WeakRefList<MinetraDriverObserverIf> observers = new WeakRefList();

    private FederationDriver(String bootFileName) {
        this.federationBootFileName = resolveBootFile(bootFileName);
    }

    public static FederationDriver getInstance() {
        return lastDriver;
    }

    /**
     * A name ending in .properties is loaded into MinetraConfig, which changes the global
     * configuration, and is replaced by that file's default database location; any other name is
     * returned unchanged.
     */
    private static String resolveBootFile(String fileName) {
        if (fileName.endsWith(".properties")) {
            MinetraConfig.loadFile(fileName);
            fileName = MinetraConfig.getDefaultDatabaseLocation();
        }

        return fileName;
    }

    /**
     * Synchronized on the class so that the registry map and lastDriver are updated together.
     */
    public static synchronized FederationDriver getOrCreate(String name) {
        FederationDriver driver = driversByName.get(resolveBootFile(name));
        if (driver == null) {
            driver = new FederationDriver(name);
            driversByName.put(driver.getFederationBootFileName(), driver);
        }

        lastDriver = driver;
        return driver;
    }

    private static FederationDriver.URLInfo parseUrl(String url) {
        boolean remote = url.startsWith("minetra://");
        boolean remoteSsl = url.startsWith("minetras://");
        if (!remote && !remoteSsl) {
            return null;
        } else {
            String address = remoteSsl ? url.substring("minetras://".length()) : url.substring("minetra://".length());
            int colon = address.indexOf(58);
            if (colon == -1) {
                throw new MinetraException(100, "Address " + address + " is not of the form host:port");
            } else {
                String host = address.substring(0, colon);
                int slash = address.indexOf(47, colon);
                String portString = slash == -1 ? address.substring(colon + 1) : address.substring(colon + 1, slash);

                int port;
                try {
                    port = Integer.parseInt(portString);
                } catch (NumberFormatException e) {
                    throw new MinetraException(100, "Port in " + address + " is not an integer");
                }

                return new FederationDriver.URLInfo(host, port, remoteSsl);
            }
        }
    }

    private void connect(PageCache pageCache, SocketFactory socketFactory) {
        // The store can be opened only once while it is open; a second init throws.
        if (this.core != null) {
            throw new MinetraException(8002);
        } else {
            if (this.masterAddress == null) {
                // With no master configured, the boot name itself decides between a local file and
                // a remote server.
                FederationDriver.URLInfo info = parseUrl(this.federationBootFileName);
                if (info == null) {
                    this.core = PageStore.create(this, this.federationBootFileName, pageCache, this.pathMapper);
                } else {
                    this.core = PageStore.create(this, URLInfo.getHost(info), URLInfo.getPort(info), URLInfo.getSsl(info), socketFactory, pageCache);
                }
            } else {
                FederationDriver.URLInfo masterInfo = parseUrl(this.masterAddress);
                // The master must be a server URL; a plain path is refused here.
                if (masterInfo == null) {
                    throw new MinetraException(100, "Master address " + this.masterAddress + " is not of the form minetra://host:port");
                }

                this.core = PageStore.create(this, this.federationBootFileName, pageCache, URLInfo.getHost(masterInfo), URLInfo.getPort(masterInfo), URLInfo.getSsl(masterInfo), socketFactory, this.replicatorId, this.pathMapper);
            }

        }
    }

    public void init(MinetraPageCacheIf pageCache) {
        this.init(pageCache, (SocketFactory)null);
    }

    public void init(MinetraPageCacheIf pageCache, SocketFactory socketFactory) {
        this.connect((PageCache)pageCache, socketFactory);
    }

    public void init(int cachePages) {
        this.init(cachePages, (SocketFactory)null);
    }

    public void init(int cachePages, SocketFactory socketFactory) {
        // A new page cache is built for this driver from the page count and then handed to the
        // same path as a caller-supplied cache.
        MinetraPageCacheIf pageCache = PageCache.create(cachePages);
        this.init(pageCache, socketFactory);
    }

    public boolean isInitialized() {
        return this.core != null;
    }

    private void checkInitialized() {
        if (this.core == null) {
            throw new MinetraException(8003);
        }
    }

    public void startListenerThread(ServerSocket serverSocket) {
        this.checkInitialized();
        this.core.addListener(serverSocket);
    }

    public void acceptConnection(Socket socket) {
        this.checkInitialized();
        this.core.acceptSocket(socket);
    }

    public MinetraSessionIf createSession() {
        // Sessions created without a name get the literal name "<null>".
        return this.createSession("<null>");
    }

    public MinetraSessionIf createSession(String name) {
        Assert.paramNotNull(name, "name");
        this.checkInitialized();
        return this.core.newSession(name);
    }

    public void close() {
        // Does nothing on a driver that is not open. It neither locks nor wakes waiting threads,
        // whereas storeClosed and onFatalError do both.
        if (this.core != null) {
            this.core.shutdownReplicators(null, false);
            this.core = null;
            this.transactionalResource = null;
        }

    }

    /**
     * Called once the store has shut down on request (MinetraFederationIf.shutdown): drops it as
     * close does and wakes the threads that wait on the driver, such as MinetraServer's.
     */
    void storeClosed() {
        synchronized(this) {
            this.core = null;
            this.transactionalResource = null;
            this.notifyAll();
        }
    }

    public void onFatalError(Throwable cause) {
        synchronized(this) {
            this.core = null;
            this.transactionalResource = null;
            this.notifyAll();
        }

        // Observers are notified after the lock is released, passing the cause as the argument.
        this.notifyObservers(1, cause);
    }

    public String getLicenseKey() {
        this.checkInitialized();
        return this.core.getLocation();
    }

    public DocumentTraversal getDocumentTraversal() {
        return new DocumentTraversalImpl();
    }

    public MinetraSqlLoaderIf getSqlLoader() {
        return new SqlDataDocumentLoader();
    }

    public MinetraSQLDataLoaderIf getSQLDataLoader(String user, String password, String url) {
        return new JdbcDataLoader(user, password, url);
    }

    public MinetraCSVFileLoaderIf getCSVFileLoader(InputStream input) {
        return new CsvLoader(input);
    }

    public MinetraTransformerIf getTransformer() {
        return new XslTransformerImpl();
    }

    public MinetraFormatterIf getFormatter() {
        return new PdfFormatter();
    }

    public MinetraXLinkUtilIf getXLinkUtil() {
        return new XLinkUtilImpl();
    }

    public MinetraFtsUtilIf getFtsUtil() {
        return new FtsTextHighlighter(this);
    }

    public String getFederationBootFileName() {
        return this.federationBootFileName;
    }

    public ClassLoader getUserClassLoader() {
        return this.userClassLoader;
    }

    public void setUserClassLoader(ClassLoader classLoader) {
        this.userClassLoader = classLoader;
    }

    public void setStringProperty(String propertyName, String value) {
        MinetraConfig.set(propertyName, value);
    }

    public String getStringProperty(String propertyName) {
        return MinetraConfig.getValue(propertyName);
    }

    public void printSessionInformation(PrintWriter printWriter) {
        this.checkInitialized();
        this.core.printStatus(printWriter);
    }

    public Iterator<String> getDatabaseNames() {
        this.checkInitialized();
        return this.core.iterateReplicatorIds();
    }

    public MinetraSecurityConfigIf getSecurityConfig() {
        this.checkInitialized();
        return this.core;
    }

    public int getMaxOpenDataFiles() {
        this.checkInitialized();
        return this.core.getPort();
    }

    public void setMaxOpenDataFiles(int numFiles) {
        this.checkInitialized();
        this.core.setPort(numFiles);
    }

    public MinetraFederationFactoryIf.PathMapper getPathMapper() {
        return this.pathMapper;
    }

    public void setPathMapper(MinetraFederationFactoryIf.PathMapper mapper) {
        // Allowed only before init; the mapper is passed to PageStore.create for local and
        // replicator stores, not for remote ones.
        if (this.core != null) {
            throw new MinetraException(8002);
        } else {
            this.pathMapper = mapper;
        }
    }

    public void configureReplicator(String master, String replicatorId) {
        if (this.core != null) {
            throw new MinetraException(8002);
        } else if ((master == null) != (replicatorId == null)) {
            throw new MinetraException(100, "master and replicatorId must both or neither be null");
        } else {
            if (master != null) {
                if (!this.federationBootFileName.startsWith("minetra://") && !this.federationBootFileName.startsWith("minetras://")) {
                    if (!master.startsWith("minetra://") && !master.startsWith("minetras://")) {
                        throw new MinetraException(100, "master must start with minetra:// or minetras://");
                    }
                } else {
                    throw new MinetraException(100, "Cannot replicate to remote X-Hive/DB server");
                }
            }

            this.masterAddress = master;
            this.replicatorId = replicatorId;
        }
    }

    public Map<String, Number> getStatistics() {
        this.checkInitialized();
        return this.core.getStatistics();
    }

    public TransactionalResourceIf getTransactionalResource(String userName, String password, String databaseName) {
        this.checkInitialized();
        // The credentials are passed to the store on every call. The registry is created once and
        // reused until the store is dropped.
        this.core.configure(userName, password, databaseName);
        if (this.transactionalResource == null) {
            this.transactionalResource = new XaSessionRegistry(this);
        }

        return this.transactionalResource.createResource(userName, password, databaseName);
    }

    public void addObserver(MinetraDriverObserverIf observer) {
        this.observers.add(observer);
    }

    private void notifyObservers(int type, Object argument) {
        Iterator iterator = this.observers.iterator();

        while(iterator.hasNext()) {
            MinetraDriverObserverIf observer = (MinetraDriverObserverIf)iterator.next();
            // Null entries in the observer list are skipped.
            if (observer != null) {
                observer.notify(type, this, argument);
            }
        }

    }

    /**
     * Immutable host, port and SSL flag parsed from a server URL, read through static accessors.
     */
    private static final class URLInfo {
        private final String host;
        private final int port;
        private final boolean ssl;

        public URLInfo(String host, int port, boolean ssl) {
            this.host = host;
            this.port = port;
            this.ssl = ssl;
        }

        public static String getHost(FederationDriver.URLInfo info) {
            return info.host;
        }

        public static int getPort(FederationDriver.URLInfo info) {
            return info.port;
        }

        public static boolean getSsl(FederationDriver.URLInfo info) {
            return info.ssl;
        }
    }
}
