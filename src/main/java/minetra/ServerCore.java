/*
 * Opens a server description file, locks it against a second open, reads its databases, segments,
 * data files and replicator ids, then recovers the transaction log and runs as either a master or
 * a replica. Page ids are mapped to segment files for page reads and writes. A set of live
 * transaction sessions keeps cached minima of undo LSN and transaction id, which checkpoint
 * records, log retention and replica reads depend on. Changes to the keep-log setting, databases,
 * license key, password and replicators rewrite the server file through replaceServerFile and undo
 * the in-memory change if that fails. Fatal errors go through cleanupAfterFailure, which stops
 * helpers, terminates sessions and releases files. Four monitors are used: getMonitor (the
 * databases map), sessions, replicators and this.
 */
package minetra;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.FileType;
import com.minetra.kernel.schema.LogType;
import com.minetra.kernel.schema.ReplicatorType;
import com.minetra.kernel.schema.SegmentType;
import com.minetra.kernel.schema.ServerDocument;
import com.minetra.kernel.schema.ServerType;
import com.minetra.security.MinetraNameHandlerIf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.SocketAddress;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;

import org.apache.xmlbeans.XmlException;

/**
 * Also exposes five counters by index through getNames, getLong and setLong, so the statistics map
 * can read and reset them.
 */
public final class ServerCore extends PageStore implements IndexedLongStore {
   private static final Logger LOGGER = Logger.getLogger(ServerCore.class.getName());
   /**
    * Order matters: index i here names the counter that getLong(i) and setLong(i) reach.
    */
   private static final String[] STATISTIC_NAMES = new String[]{"file pages read", "file pages written", "transaction commits", "transaction rollbacks", "transaction checkpoints"};
   /**
    * Set from whether the server file is writable; when true no lock manager, log or shutdown hook
    * is created and those fields stay null.
    */
   private boolean readOnly;
   private LockManager lockManager;
   private LockTable latchTable;
   private IndexCleaner indexCleaner;
   private LongHashMap pageOwners;
   private TransactionLog logManager;
   private final LsnTracker versionTracker = new LsnTracker();
   /**
    * Indexed by file id; a slot is null when no file has that id, and the array only grows.
    */
   private SegmentFile[] dataFiles = new SegmentFile[0];

   /**
    * Keyed by database name in load or creation order; guarded by the monitor that getMonitor
    * returns, which is this map.
    */
   private Map<String, Database> databases = new LinkedHashMap<String, Database>();
   private long transactionCounter;
   /**
    * Doubles as the monitor for session tracking, shutdown state and the cached minima below;
    * waiters on it are woken by endSession.
    */
   private final LinkedHashSet<TransactionSession> sessions = new LinkedHashSet<TransactionSession>();
   /**
    * Cached minimum undo LSN of tracked sessions; 0 marks it stale and Long.MAX_VALUE means no
    * session.
    */
   private long oldestUndoLsn = Long.MAX_VALUE;
   /**
    * Cached minimum transaction id of local sessions; -1 marks it stale.
    */
   private long oldestTransactionId = Long.MAX_VALUE;
   private final String serverPath;
   private RandomAccessFile serverFile;
   /**
    * System property key set to "true" while this JVM holds the server file, so a second open in
    * the same JVM fails before trying the file lock.
    */
   private String lockPropertyName;
   private FileLock serverLock;

   private String logPath;
   private String licenseKey;
   private String encryptedPassword;
   private boolean shuttingDown;
   private Throwable fatalCause;
   private ShutdownThread shutdownHook;
   private boolean keepLogFiles;
   /**
    * Count of running backups, guarded by this; checkpoints are refused while it is above zero.
    */
   private int activeWriters;
   /**
    * True while a non-standalone backup runs, so a second one is rejected.
    */
   private boolean writing;
   private String version;
   private final OpenFileCache fileIo = new OpenFileCache();
   private String authConfigEntry;
   private MinetraNameHandlerIf nameHandler;
   private ReplicatorThread replicator;
   /**
    * Registered replicator id to its connected master thread, or null when registered but not
    * connected; guarded by itself.
    */
   private final Map<String, ReplicationMasterThread> replicators;
   private byte[] scratchBuffer = new byte[16352];
   private long pagesRead;
   private long pagesWritten;
   public long transactionCommits;
   public long transactionRollbacks;
   public long transactionCheckpoints;

   public ServerCore(FederationDriver drv, String bsFilename, PageCache pageCache, String masterhost, int masterport, boolean masterSSL, SocketFactory masterSocketFactory, String replicatorId, MinetraFederationFactoryIf.PathMapper mapper) {
      super(drv, pageCache);
      this.replicators = new LinkedHashMap<String, ReplicationMasterThread>();
      // Stays false until every step succeeds, so the finally block tears down whatever was
      // already opened.
      boolean ok = false;

      try {
         this.serverPath = bsFilename;
         this.openServerFile();
         // A master host means this server runs as a replica fed from that master.
         boolean replicator = masterhost != null;
         if (this.readOnly) {
            if (replicator) {
               throw new MinetraException(100, "Cannot replicate to readonly federation");
            }
         } else {
            this.lockManager = new LockManager();
            this.latchTable = new LockTable();
            this.pageOwners = new LongHashMap();
            // The log path from the server file is resolved against the server file's location.
            this.logManager = new TransactionLog(this, this.resolveFile(this.logPath));
            this.getPageCache().startFlusher(this);
            HashMap recoveryTransactions = new HashMap();
            // Recovery fills recoveryTransactions with unfinished transactions and returns the
            // highest transaction id, which seeds nextTransactionId.
            this.transactionCounter = this.logManager.recover(recoveryTransactions, mapper);
            if (replicator) {
               // A replica hands the unfinished transactions to its replicator thread rather than
               // rolling them back here.
               this.replicator = new ReplicatorThread(this, masterhost, masterport, masterSSL, masterSocketFactory, replicatorId, mapper, recoveryTransactions);
            } else {
               // A master sets log retention from its replicators before rollback and before the
               // checkpointer starts.
               this.updateCheckpointLimit();
               this.logManager.rollbackAll(recoveryTransactions);
               this.logManager.startCheckpointer();
               this.indexCleaner = new IndexCleaner(this);
            }

            this.shutdownHook = new ShutdownThread(this);
            Runtime.getRuntime().addShutdownHook(this.shutdownHook);
         }

         ok = true;
      } catch (IOException ioe) {
         throw new MinetraException(2006, ioe);
      } catch (RuntimeException rte) {
         // Attaches the first fatal error recorded during startup, if any, as the cause so the
         // caller sees why startup failed.
         if (this.fatalCause != null && rte.getCause() == null) {
            rte.initCause(this.fatalCause);
         }

         throw rte;
      } finally {
         if (!ok) {
            try {
               // A null cause is passed; the original exception is still rethrown after cleanup,
               // and any cleanup failure is swallowed so it cannot replace it.
               this.cleanupAfterFailure((Throwable)null);
            } catch (Throwable ignored) {
               ;
            }
         }

      }

   }

   public boolean isReadOnly() {
      return this.readOnly;
   }

   /**
    * Throws 8009 for a server opened read-only; setters call it before taking any lock.
    */
   public void checkWritable() {
      if (this.readOnly) {
         throw new MinetraException(8009);
      }
   }

   /**
    * Guards twice: the per-path system property catches a second open in this JVM, and a one-byte
    * exclusive lock at offset 0 catches other processes. tryLock returns null when another process
    * holds the lock, and throws OverlappingFileLockException when this JVM already holds it; all
    * three cases give error 300 with the file path.
    */
   private void lockServerFile() throws IOException {
      File bsfile = new File(this.serverPath);
      this.lockPropertyName = new StringBuffer().append("com.minetra.kernel.serverLock").append(bsfile.getCanonicalPath()).toString();
      String oldValue = System.getProperty(this.lockPropertyName);
      if ("true".equals(oldValue)) {
         throw new MinetraException(300, bsfile.getAbsolutePath());
      } else {
         // The property is set before the later checks, and lockPropertyName is already stored, so
         // closeServerFile resets it to "false" on any later failure.
         System.setProperty(this.lockPropertyName, "true");
         if (!bsfile.isFile()) {
            throw new MinetraException(452, bsfile.getAbsolutePath());
         } else {
            this.serverFile = new RandomAccessFile(bsfile, "rw");

            try {
               this.serverLock = this.serverFile.getChannel().tryLock(0L, 1L, false);
            } catch (OverlappingFileLockException e) {
               throw new MinetraException(300, bsfile.getAbsolutePath());
            }

            if (this.serverLock == null) {
               throw new MinetraException(300, bsfile.getAbsolutePath());
            }
         }
      }
   }

   /**
    * Parses the XML server document and builds a Database, then a ServerSegment per segment, then
    * a SegmentFile per file, registering each file under its id. Replicator ids are registered
    * with a null master, meaning not yet connected.
    */
   private void loadServerConfig(FileInputStream input) throws XmlException, IOException {
      ServerDocument document = ServerDocument.Factory.parse(input);
      ServerType server = document.getServer();
      this.version = server.getVersion();
      this.setCacheSize(server.getPagesize());
      this.licenseKey = server.getLicense();
      this.encryptedPassword = server.getPasswd();
      LogType log = server.getLog();
      this.logPath = log.getPath();
      this.keepLogFiles = log.getKeepLogFiles();

      for (DatabaseType database : server.getDatabaseList()) {
         String name = database.getName();
         Database db = new Database(this, name);
         this.databases.put(name, db);

         for (SegmentType segment : database.getSegmentList()) {
            ServerSegment seg = new ServerSegment(db, segment.getId(), segment.getTemp());
            db.addSegment(seg);

            for (FileType file : segment.getFileList()) {
               String path = file.getPath();
               int id = file.getId();
               // Each data file path is resolved relative to the server file, and files open
               // read-only when the server file is.
               SegmentFile datafile = new SegmentFile(seg, this.resolveFile(path), path, id, this.readOnly);
               seg.addDatafile(datafile);
               this.registerDataFile(id, datafile);
            }
         }
      }

      for (ReplicatorType replicator : server.getReplicatorList()) {
         this.replicators.put(replicator.getId(), null);
      }

   }

   /**
    * Order: the file must exist; if writable it is locked and released again, then parsed, then
    * the version is checked, and only then locked for the life of the server. A file held
    * elsewhere thus fails before parsing.
    */
   private void openServerFile() throws IOException {
      File bsfile = new File(this.serverPath);
      if (!bsfile.isFile()) {
         throw new MinetraException(452, bsfile.getAbsolutePath());
      } else {
         this.readOnly = !bsfile.canWrite();
         if (!this.readOnly) {
            this.lockServerFile();
            this.closeServerFile();
         }

         FileInputStream input = new FileInputStream(this.serverPath);

         try {
            this.loadServerConfig(input);
         } catch (XmlException e) {
            throw new MinetraException(8000, e);
         } finally {
            input.close();
         }

         // Only the version named by FederationDriver.version5Name is accepted; error 453 reports
         // the expected and found version.
         if (!FederationDriver.version5Name.equals(this.version)) {
            throw new MinetraException(453, new String[]{FederationDriver.version5Name, this.version});
         } else {
            if (!this.readOnly) {
               this.lockServerFile();
            }

         }
      }
   }

   /**
    * Grows the array to exactly id + 1 when needed, leaving unused slots null. Example: length 3
    * and id 5 give a new array of length 6 with slots 3 and 4 null.
    */
   private void registerDataFile(int id, SegmentFile file) {
      if (id >= this.dataFiles.length) {
         SegmentFile[] nf = new SegmentFile[id + 1];
         System.arraycopy(this.dataFiles, 0, nf, 0, this.dataFiles.length);
         this.dataFiles = nf;
      }

      this.dataFiles[id] = file;
   }

   /**
    * Checks first that the server is not shutting down, then returns the databases map, which
    * callers synchronize on for configuration changes.
    */
   public Object getMonitor() {
      this.init();
      return this.databases;
   }

   private void saveServerConfig(File file) throws IOException {
      BootstrapFiles.writeServerDocument(file, this.version, this.getPageSize(), this.licenseKey, this.encryptedPassword, this.logPath, this.keepLogFiles, this.replicators, this.databases.values());
   }

   /**
    * Each resource is cleared from its field before it is released, so a second call does nothing
    * even if the first threw part way.
    */
   private void closeServerFile() throws IOException {
      if (this.lockPropertyName != null) {
         System.setProperty(this.lockPropertyName, "false");
         this.lockPropertyName = null;
      }

      if (this.serverLock != null) {
         FileLock lock = this.serverLock;
         this.serverLock = null;
         lock.release();
      }

      if (this.serverFile != null) {
         RandomAccessFile file = this.serverFile;
         this.serverFile = null;
         file.close();
      }

   }

   /**
    * Two phases. In the first, the new content goes to path.new, the lock is released, path.old is
    * replaced by the current file and the optional log record is appended and flushed; any error
    * there is returned, not thrown, so the caller can undo its in-memory change. In the second,
    * path.new becomes the server file and the lock is taken again; an error there goes to
    * handleFailure and is thrown as 8001.
    */
   public MinetraException replaceServerFile(byte[] logRecord) {
      assert Thread.holdsLock(this.getMonitor());

      File newfile;
      File currentfile;
      File oldfile;
      try {
         this.checkWritable();
         String newfilename = new StringBuffer().append(this.serverPath).append(".new").toString();
         newfile = new File(newfilename);
         // Written from the current in-memory fields, so callers change those fields before
         // calling and restore them if an exception is returned.
         this.saveServerConfig(newfile);
         this.closeServerFile();
         currentfile = new File(this.serverPath);
         String oldfilename = new StringBuffer().append(this.serverPath).append(".old").toString();
         oldfile = new File(oldfilename);
         oldfile.delete();
         if (!currentfile.renameTo(oldfile)) {
            throw new IOException(new StringBuffer().append("Could not rename ").append(currentfile.getAbsolutePath()).append(" to ").append(oldfile.getAbsolutePath()).toString());
         }

         // The log record is flushed only after the old file has been moved aside and before the
         // new file takes its name.
         if (logRecord != null) {
            long lsn = this.getLogManager().appendRecord(logRecord, logRecord.length);
            this.getLogManager().flushTo(lsn);
         }
      } catch (Throwable t) {
         return new MinetraException(2006, t);
      }

      try {
         if (!newfile.renameTo(currentfile)) {
            // Puts the previous file back under the server path when the new file cannot be
            // renamed into place.
            oldfile.renameTo(currentfile);
            throw new IOException(new StringBuffer().append("Could not rename ").append(newfile.getAbsolutePath()).append(" to ").append(currentfile.getAbsolutePath()).toString());
         } else {
            this.lockServerFile();
            return null;
         }
      } catch (Throwable t) {
         this.handleFailure(t);
         throw new MinetraException(8001, t);
      }
   }

   public RandomAccessFile getServerFile() {
      assert Thread.holdsLock(this.getMonitor());

      return this.serverFile;
   }

   /**
    * Returns null for a file number beyond the array as well as for an empty slot.
    */
   public SegmentFile getFileForPage(long pageid) {
      int fileno = getFileNumber(pageid);
      return fileno >= this.dataFiles.length ? null : this.dataFiles[fileno];
   }

   // The low 34 bits of a page id hold the page number within its file.
   public static long localPageNumber(long pageid) {
      return pageid & 0x3ffffffffL;
   }

   /**
    * Example: local page number 3 with a page size of 8192 gives byte offset 24576.
    */
   private long pageByteOffset(long pageid) {
      return localPageNumber(pageid) * this.getPageSize();
   }

   /**
    * The read counter is raised only once a file is found; an unknown file throws error 2.
    */
   public void readPage(long pageid, byte[] data) {
      long offset = this.pageByteOffset(pageid);
      SegmentFile file = this.getFileForPage(pageid);
      if (file == null) {
         throw new MinetraException(2, new StringBuffer().append("No file found for pageid ").append(pageid).toString());
      } else {
         ++this.pagesRead;
         this.fileIo.readPage(file, offset, data);
      }
   }

   public void writePage(long pageid, byte[] data) {
      long offset = this.pageByteOffset(pageid);
      SegmentFile file = this.getFileForPage(pageid);
      if (file == null) {
         throw new MinetraException(2, new StringBuffer().append("No file found for pageid ").append(pageid).toString());
      } else {
         ++this.pagesWritten;
         this.fileIo.writePage(file, offset, data);
      }
   }

   /**
    * Empty slots from dropped files are skipped; the metadata flag is passed on to each force.
    */
   public void syncFiles(boolean metadata) {
      for(int i = 0; i < this.dataFiles.length; ++i) {
         SegmentFile f = this.dataFiles[i];
         if (f != null) {
            this.fileIo.forceIfDirty(f, metadata);
         }
      }

   }

   public LockManager getLockManager() {
      return this.lockManager;
   }

   public LockTable getLatchTable() {
      return this.latchTable;
   }

   public IndexCleaner getIndexCleaner() {
      return this.indexCleaner;
   }

   public LongHashMap getPageOwners() {
      return this.pageOwners;
   }

   public TransactionLog getLogManager() {
      return this.logManager;
   }

   public LsnTracker getVersionTracker() {
      return this.versionTracker;
   }

   public String getServerPath() {
      return this.serverPath;
   }

   public String getLogPath() {
      return this.logPath;
   }

   /**
    * Caller must hold the sessions monitor; the 8001 error carries the first fatal cause when one
    * was recorded.
    */
   private void checkNotShuttingDown() {
      assert Thread.holdsLock(this.sessions);

      if (this.shuttingDown) {
         MinetraException t = new MinetraException(8001);
         if (this.fatalCause != null) {
            t.initCause(this.fatalCause);
         }

         throw t;
      }
   }

   /**
    * Used as the entry check of public operations: it fails once shutdown has started.
    */
   public void init() {
      synchronized(this.sessions) {
         this.checkNotShuttingDown();
      }
   }

   public TransactionSession createSession(String name) {
      this.init();
      TransactionSession session = new TransactionSession(this, name);
      return session;
   }

   public AbstractSession newSession(String name) {
      return this.createSession(name);
   }

   public void collectAddresses(List result) {
   }

   public boolean isBound(SocketAddress address) {
      return false;
   }

   /**
    * Option bit 4 marks a standalone backup; only one non-standalone backup may run at a time
    * (error 8006), while any number of standalone ones may. activeWriters counts both kinds and is
    * always decremented in finally, so canCheckpoint is blocked only for the backup's duration.
    */
   public void backupTo(WritableByteChannel out, int options) {
      this.init();
      this.checkWritable();
      boolean nonStandalone = (options & 4) == 0;
      synchronized(this) {
         if (nonStandalone) {
            if (this.writing) {
               throw new MinetraException(8006);
            }

            this.writing = true;
         }

         ++this.activeWriters;
      }

      try {
         BackupRestore.writeBackup(this, out, options);
      } catch (IOException ioe) {
         throw new MinetraException(2006, ioe);
      } finally {
         synchronized(this) {
            --this.activeWriters;
            if (nonStandalone) {
               this.writing = false;
            }
         }
      }

   }

   public boolean isKeepLogFiles() {
      return this.keepLogFiles;
   }

   /**
    * Read-only servers are rejected before the lock; the server file is rewritten only when the
    * value changes, and the field is flipped back if the rewrite fails.
    */
   public void setKeepLogFiles(boolean keepLogFiles) {
      this.checkWritable();
      synchronized(this.getMonitor()) {
         if (keepLogFiles != this.keepLogFiles) {
            this.keepLogFiles = keepLogFiles;
            MinetraException exc = this.replaceServerFile((byte[])null);
            if (exc != null) {
               this.keepLogFiles = !keepLogFiles;
               throw exc;
            }
         }

      }
   }

   public Database findDatabase(String name) {
      synchronized(this.getMonitor()) {
         return this.databases.get(name);
      }
   }

   /**
    * Like findDatabase but throws 451 for an unknown name instead of returning null.
    */
   public Database getDatabase2(String name) {
      Database db = this.findDatabase(name);
      if (db == null) {
         throw new MinetraException(451, name);
      } else {
         return db;
      }
   }

   public Iterator<String> iterateReplicatorIds() {
      synchronized(this.getMonitor()) {
         return Collections.unmodifiableList(new ArrayList<String>(this.databases.keySet())).iterator();
      }
   }

   public boolean hasDatabase(String name) {
      synchronized(this.getMonitor()) {
         return this.databases.containsKey(name);
      }
   }

   /**
    * Caller must hold the monitor; no server file rewrite happens here.
    */
   private void putDatabase(String name, Database database) {
      assert Thread.holdsLock(this.getMonitor());

      this.databases.put(name, database);
   }

   private void removeDatabase(String name) {
      assert Thread.holdsLock(this.getMonitor());

      this.databases.remove(name);
   }

   /**
    * redo replays a logged creation. A name that already exists then returns null instead of
    * failing, and no log record is written. The database is added in memory before the server file
    * is rewritten, and both steps are undone if the rewrite fails; a failed initialization drops
    * the database again.
    */
   public Database createDatabase(TransactionSession session1, String databaseName, String dbaPassword, String path, long maxSize, boolean redo) {
      synchronized(this.getMonitor()) {
         if (this.hasDatabase(databaseName)) {
            if (redo) {
               return null;
            } else {
               throw new MinetraException(450, databaseName);
            }
         } else {
            // Only a live creation is logged; a redo replays an existing record and must not write
            // another.
            byte[] log = redo ? null : BootstrapRecord.createPathRecord(databaseName, path);
            Database db = new Database(this, databaseName);
            ServerSegment segment = new ServerSegment(db, "default", false);
            db.addSegment(segment);
            // The first file of the default segment gets index 0, so its name ends in
            // "-default-0".
            SegmentFile file = this.createDataFile(session1, segment, path, 0);
            segment.addDatafile(file);
            // Added before the rewrite so that saveServerConfig includes the new database.
            this.putDatabase(databaseName, db);
            MinetraException exc = this.replaceServerFile(log);
            if (exc != null) {
               this.removeDatabase(databaseName);
               this.removeDataFile(file);
               throw exc;
            } else {
               if (!redo) {
                  file.createHeader(session1);
                  segment.logCreation(session1);
                  // Initialization runs in its own session and commits on its own. If commit is
                  // not reached, it is rolled back and the database dropped again.
                  TransactionSession session2 = this.createSession("database");
                  session2.setUserContext(db.nextPageId(), 0, null);
                  session2.begin();

                  try {
                     db.initialize(session2, databaseName, dbaPassword);
                     session2.commit();
                  } finally {
                     if (session2.isOpen()) {
                        session2.rollback();
                        this.dropDatabase(databaseName, false);
                     }

                  }

                  // A maxSize of 0 leaves the file's maximum size unchanged.
                  if (maxSize != 0L) {
                     file.setMaxFileSize(session1, maxSize);
                  }
               }

               return db;
            }
         }
      }
   }

   /**
    * The database is invalidated and removed from the map before the server file is rewritten; if
    * the rewrite fails it is put back and the error thrown. Its files are cleared from the file
    * table under the monitor and closed only after the monitor is released.
    */
   public void dropDatabase(String databaseName, boolean redo) {
      this.checkWritable();
      ArrayList<SegmentFile> allFiles = new ArrayList<SegmentFile>();
      byte[] log = redo ? null : BootstrapRecord.createDropDatabaseRecord(databaseName);
      synchronized(this.getMonitor()) {
         Database db = this.findDatabase(databaseName);
         if (db == null) {
            // During redo a missing database means the drop was already applied, so it returns
            // quietly.
            if (redo) {
               return;
            }

            throw new MinetraException(451, databaseName);
         }

         db.invalidate();
         this.removeDatabase(databaseName);
         MinetraException exc = this.replaceServerFile(log);
         if (exc != null) {
            this.putDatabase(databaseName, db);
            throw exc;
         }

         Iterator segments = db.segmentIterator();

         while(segments.hasNext()) {
            ServerSegment segment = (ServerSegment)segments.next();
            Iterator files = segment.iterateDatafiles();

            while(files.hasNext()) {
               SegmentFile file = (SegmentFile)files.next();
               allFiles.add(file);
               this.removeDataFile(file);
            }
         }
      }

      for (SegmentFile file : allFiles) {
         this.releaseFile(file);
      }

   }

   private File resolveFile(String path) {
      return BootstrapFiles.resolvePath(this.serverPath, path);
   }

   /**
    * Caller must hold the monitor. Picks the lowest free id, creates the directory and the file,
    * then registers a SegmentFile under that id. If this call created the file and a later step
    * fails, the file is deleted or its SegmentFile unregistered and closed.
    */
   public SegmentFile createDataFile(TransactionSession session, ServerSegment segment, String path, int numInSegment) {
      assert Thread.holdsLock(this.getMonitor());

      // first free file slot
      int id;
      // Example: slots [f0, null, f2] give id 1; with no gap, id is the current array length.
      for(id = 0; id < this.dataFiles.length && this.dataFiles[id] != null; ++id) {
         ;
      }

      // 1048575 ids is the ceiling; reaching it throws 8010 before anything is created.
      if (id == 1048575) {
         throw new MinetraException(8010);
      } else {
         if (path != null && !path.equals("")) {
            File dir = this.resolveFile(path);
            dir.mkdirs();
            if (!dir.isDirectory()) {
               throw new MinetraException(902, path);
            }
         }

         // Example: database "a", segment "default", index 0 gives "a-default-0.MinetraDatabase.DB".
         String name = (new StringBuffer()).append(segment.getDatabase().getName()).append("-").append(segment.getSegmentId()).append("-").append(numInSegment).append(".MinetraDatabase.DB").toString();
         String fullname = path == null || path.equals("") ? name : (new File(path, name)).getPath();
         File f = this.resolveFile(fullname);

         boolean createdFile;
         try {
            createdFile = f.createNewFile();
            // An existing file is reused only when no session is passed; with a session it is an
            // error wrapped as 2006.
            if (!createdFile && session != null) {
               throw new IOException(new StringBuffer().append("File ").append(f.getCanonicalPath()).append(" already exists").toString());
            }
         } catch (IOException e) {
            throw new MinetraException(2006, e);
         }

         boolean ok = false;
         SegmentFile file = null;

         try {
            file = new SegmentFile(segment, f, fullname, id, this.readOnly);
            this.registerDataFile(id, file);
            ok = true;
            return file;
         } finally {
            if (!ok && createdFile) {
               if (file == null) {
                  f.delete();
               } else {
                  this.removeDataFile(file);
                  this.releaseFile(file);
               }
            }

         }
      }
   }

   public void releaseFile(SegmentFile file) {
      this.fileIo.closeFile(file);
   }

   /**
    * Cached pages of the file are discarded before its slot is cleared so no later flush targets a
    * file that is no longer mapped.
    */
   public void removeDataFile(SegmentFile datafile) {
      assert Thread.holdsLock(this.getMonitor());

      int id = datafile.getId();
      this.getPageCache().discardFilePages(id);
      this.dataFiles[id] = null;
   }

   /**
    * Returns a copy taken under the monitor, so callers iterate a stable snapshot that may contain
    * null slots.
    */
   public SegmentFile[] getDataFiles() {
      synchronized(this.getMonitor()) {
         return this.dataFiles.clone();
      }
   }

   private void releaseResources() {
      // Removing a hook while the JVM is already shutting down throws IllegalStateException, so
      // the hook is left in place when this runs on the hook thread.
      if (this.shutdownHook != null && Thread.currentThread() != this.shutdownHook) {
         Runtime.getRuntime().removeShutdownHook(this.shutdownHook);
      }

      try {
         this.closeServerFile();
         this.fileIo.closeAll();
         if (this.logManager != null) {
            this.logManager.closeFiles();
         }
      } catch (IOException ignored) {
         ;
      }

      this.lockManager = null;
      this.latchTable = null;
      this.indexCleaner = null;
      this.logManager = null;
      this.dataFiles = null;
      this.databases = null;
   }

   /**
    * getLocation returns the stored license key; an empty key and a rejected key both throw error
    * 301.
    */
   private void checkLicense() {
      String key = this.getLocation();
      if (key.equals("")) {
         throw new MinetraException(plusOne(300), "Please set a licensekey");
      } else {
         String checkResult = LicenseChecker.check(key);
         if (checkResult != null) {
            throw new MinetraException(plusOne(300), checkResult);
         }
      }
   }

   /**
    * plusOne(300) returns 301.
    */
   private static int plusOne(int base) {
      ++base;
      return base;
   }

   /**
    * The superuser name from configuration is checked against the server password unless
    * prechecked, may not name a database (313), and gets page 0, uid 0 and no database. Any other
    * user needs a valid license and an existing database; the user list is read in a read-only
    * login session that is always rolled back. authSession, when given, gets the database page,
    * uid and groups.
    */
   public void authenticateSession(String userName, String password, String databaseName, TransactionSession authSession, boolean prechecked) {
      Assert.paramNotNull(userName, "userName");
      Assert.paramNotNull(password, "password");
      if (userName.equals(MinetraConfig.getValue("com.minetra.core.superusername"))) {
         if (!prechecked && !XmlUser.verifyPassword(password, this.encryptedPassword)) {
            throw new MinetraException(304);
         }

         if (databaseName != null) {
            throw new MinetraException(313);
         }

         if (authSession != null) {
            authSession.setUserContext(0L, 0, null);
            authSession.setDatabase((Database)null);
         }
      } else {
         this.checkLicense();
         Database db = this.getDatabase2(databaseName);
         long databasePage = db.nextPageId();
         TransactionSession session = this.createSession("login");
         session.setUserContext(databasePage, 0, null);
         session.setReadOnlyMode(true);
         session.begin();

         try {
            DatabaseNode dbRef = session.getDatabaseRef();
            XmlUser user = dbRef.createUserList().getUserByName(userName);
            if (user == null || !prechecked && !user.checkPassword(password)) {
               throw new MinetraException(304);
            }

            if (authSession != null) {
               int uid = user.getId();
               int[] groupIds = null;
               // Uid 0 gets a null group array; other users get their group ids sorted ascending.
               if (uid != 0) {
                  int ngroups = user.getGroupCount();
                  groupIds = new int[ngroups];
                  Iterator groups = user.groups();
                  int index = 0;

                  while(groups.hasNext()) {
                     XmlGroup group = (XmlGroup)groups.next();
                     groupIds[index++] = group.getId();
                  }

                  Arrays.sort(groupIds);
               }

               authSession.setUserContext(databasePage, uid, groupIds);
               authSession.setDatabase(db);
            }
         } finally {
            session.rollback();
         }

      }
   }

   /**
    * Only verifies the credentials; with no session passed, nothing is set up.
    */
   public void configure(String userName, String password, String databaseName) {
      this.authenticateSession(userName, password, databaseName, (TransactionSession)null, false);
   }

   /**
    * Synchronized on this; the counter starts from the value recovery returned, so new ids follow
    * recovered ones.
    */
   public synchronized long nextTransactionId() {
      return ++this.transactionCounter;
   }

   /**
    * Caller holds the sessions monitor. The cached minima are only lowered here; a stale marker (0
    * or -1) is never smaller than a real value in practice, so it stays stale until recomputed.
    */
   private void trackSession(TransactionSession t) {
      this.checkNotShuttingDown();
      this.sessions.add(t);
      long oldestUndoLSN = t.getUndoLsn();
      if (oldestUndoLSN < this.oldestUndoLsn) {
         this.oldestUndoLsn = oldestUndoLSN;
      }

      long transId = t.getTransactionId();
      if (transId < this.oldestTransactionId) {
         this.oldestTransactionId = transId;
      }

   }

   /**
    * The start LSN is the log's next LSN, read under the sessions monitor so it is taken together
    * with tracking.
    */
   public void beginTransaction(TransactionSession t) {
      synchronized(this.sessions) {
         t.setStartLsn(this.logManager.getNextLsn());
         this.trackSession(t);
      }
   }

   public void attachSession(TransactionSession t) {
      synchronized(this.sessions) {
         this.trackSession(t);
      }
   }

   /**
    * notifyAll wakes stopReplicators and waitForLsn. The transaction id counts toward the cached
    * minimum only for local sessions, so it is only invalidated for those.
    */
   public void endSession(TransactionSession t) {
      synchronized(this.sessions) {
         boolean removed = this.sessions.remove(t);

         assert removed;

         // 0 and -1 mark the cached minimum as stale; it is recomputed on demand
         long oldestUndoLSN = t.getUndoLsn();
         if (oldestUndoLSN == this.oldestUndoLsn) {
            this.oldestUndoLsn = 0L;
         }

         if (this.isSessionLocal(t)) {
            long transId = t.getTransactionId();
            if (transId == this.oldestTransactionId) {
               this.oldestTransactionId = -1L;
            }
         }

         this.sessions.notifyAll();
      }
   }

   /**
    * Master only. Combines the sessions' oldest undo LSN with the version tracker's minimum. With
    * no sessions the first part is Long.MAX_VALUE and the tracker decides.
    */
   public long getOldestUndoLsn() {
      assert !this.readOnly;

      long oldestUndoLSN;
      synchronized(this.sessions) {
         if (this.oldestUndoLsn == 0L) {
            this.recomputeOldestUndoLsn();
         }

         oldestUndoLSN = this.oldestUndoLsn;
      }

      return Math.min(oldestUndoLSN, this.versionTracker.getMinLsn());
   }

   /**
    * A tracked session must have a nonzero undo LSN, since 0 is the stale marker.
    */
   private void recomputeOldestUndoLsn() {
      assert Thread.holdsLock(this.sessions);

      long lsn = Long.MAX_VALUE;

      for (TransactionSession t : this.sessions) {
         long undoLSN = t.getUndoLsn();

         assert undoLSN != 0L;

         if (undoLSN < lsn) {
            lsn = undoLSN;
         }
      }

      this.oldestUndoLsn = lsn;
   }

   /**
    * Caller holds the sessions monitor. Only read-only sessions count; with none the result is
    * Long.MAX_VALUE.
    */
   private long computeOldestReadOnlyLsn() {
      long lsn = Long.MAX_VALUE;

      for (TransactionSession t : this.sessions) {
         if (t.getReadOnlyMode()) {
            long undoLSN = t.getUndoLsn();

            assert undoLSN != 0L;

            if (undoLSN < lsn) {
               lsn = undoLSN;
            }
         }
      }

      return lsn;
   }

   /**
    * Only on a replica: blocks until every read-only session has an undo LSN above lsn. Example:
    * read-only sessions at 100 and 250 and lsn 120 wait until the session at 100 ends. An
    * interrupt does not end the wait; it is restored afterwards.
    */
   public void waitForLsn(long lsn) {
      if (this.replicator != null) {
         boolean interrupted = false;
         synchronized(this.sessions) {
            while(lsn >= this.computeOldestReadOnlyLsn()) {
               try {
                  this.sessions.wait();
               } catch (InterruptedException e) {
                  interrupted = true;
               }
            }
         }

         if (interrupted) {
            Thread.currentThread().interrupt();
         }
      }

   }

   /**
    * Recomputed only when endSession marked it stale with -1; Long.MAX_VALUE means no local
    * session.
    */
   public long getOldestTransactionId() {
      synchronized(this.sessions) {
         if (this.oldestTransactionId == -1L) {
            this.recomputeOldestTransactionId();
         }

         return this.oldestTransactionId;
      }
   }

   /**
    * On a master every session is local; on a replica only read-only sessions are.
    */
   private boolean isSessionLocal(TransactionSession t) {
      return this.replicator == null || t.getReadOnlyMode();
   }

   private void recomputeOldestTransactionId() {
      assert Thread.holdsLock(this.sessions);

      long id = Long.MAX_VALUE;

      for (TransactionSession t : this.sessions) {
         if (this.isSessionLocal(t)) {
            long transID = t.getTransactionId();
            if (transID < id) {
               id = transID;
            }
         }
      }

      this.oldestTransactionId = id;
   }

   /**
    * No checkpoint while log files are kept or while any backup is running.
    */
   public boolean canCheckpoint() {
      if (this.keepLogFiles) {
         return false;
      } else {
         synchronized(this) {
            return this.activeWriters == 0;
         }
      }
   }

   /**
    * Counts and then writes the qualifying sessions in one hold of the sessions monitor, so both
    * loops see the same set. A session qualifies when its undo LSN is set and below systemRedoLSN.
    */
   public byte[] buildCheckpointRecord(long systemRedoLSN) {
      synchronized(this.sessions) {
         int numTrans = 0;

         for (TransactionSession t : this.sessions) {
            long undoLSN = t.getUndoLsn();
            if (undoLSN != 0L && undoLSN < systemRedoLSN) {
               ++numTrans;
            }
         }

         // 1 type byte and the redo LSN, then 24 bytes per active transaction
         byte[] cpRec = new byte[9 + 24 * numTrans];
         PageHandle.writeByte(cpRec, 0, 1);
         PageHandle.writeLong(cpRec, 1, systemRedoLSN);
         int k = 0;

         for (TransactionSession t : this.sessions) {
            long undoLSN = t.getUndoLsn();
            long recentLSN = t.getLastLSN();
            if (undoLSN != 0L && undoLSN < systemRedoLSN) {
               long transId = t.getTransactionId();

               assert transId != 0L;

               // Per entry k: transaction id at 9 + 24k, undo LSN at 17 + 24k, last LSN at 25 +
               // 24k. Example: two entries give a 57-byte record, the second starting at offset
               // 33.
               PageHandle.writeLong(cpRec, 9 + 24 * k, transId);
               PageHandle.writeLong(cpRec, 17 + 24 * k, undoLSN);
               PageHandle.writeLong(cpRec, 25 + 24 * k, recentLSN);
               ++k;
            }
         }

         assert k == numTrans;

         return cpRec;
      }
   }

   /**
    * Collects every session that can write, records the log's next LSN (or the replicator's redo
    * LSN on a replica) as the upper bound, and tracks the given session with a start LSN equal to
    * the info's minimum, all under the sessions monitor.
    */
   public CheckpointInfo createCheckpointInfo(TransactionSession session) {
      synchronized(this.sessions) {
         CheckpointInfo info = new CheckpointInfo(this.sessions.size());
         Iterator i = this.sessions.iterator();

         while(i.hasNext()) {
            TransactionSession t = (TransactionSession)i.next();
            if (!t.getReadOnlyMode()) {
               info.add(t);
            }
         }

         long lsn;
         if (this.replicator == null) {
            lsn = this.getLogManager().getNextLsn();
         } else {
            lsn = this.replicator.getRedoLsn();
         }

         info.setMaxLsn(lsn);
         session.setStartLsn(info.getMinLsn());
         this.trackSession(session);
         return info;
      }
   }

   public String getLocation() {
      synchronized(this.getMonitor()) {
         return this.licenseKey;
      }
   }

   /**
    * Same pattern as setPassword: log record built unless redo, field changed, server file
    * rewritten, old value restored if the rewrite fails.
    */
   public void setLicenseKey(String key, boolean redo) {
      this.checkWritable();
      Assert.paramNotNull(key, "licenseKey");
      byte[] log = redo ? null : BootstrapRecord.createKeyRecord(key);
      synchronized(this.getMonitor()) {
         String oldkey = this.licenseKey;
         this.licenseKey = key;
         MinetraException exc = this.replaceServerFile(log);
         if (exc != null) {
            this.licenseKey = oldkey;
            throw exc;
         }
      }
   }

   public void setPassword(String encrypted, boolean redo) {
      this.checkWritable();
      byte[] log = redo ? null : BootstrapRecord.createPasswordRecord(encrypted);
      synchronized(this.getMonitor()) {
         String oldpw = this.encryptedPassword;
         this.encryptedPassword = encrypted;
         MinetraException exc = this.replaceServerFile(log);
         if (exc != null) {
            this.encryptedPassword = oldpw;
            throw exc;
         }
      }
   }

   /**
    * On a master with ids given, each id must be registered (error 100), then it waits until each
    * one is connected. Then with wait set it marks shutdown at once, so no new session starts, and
    * waits for all sessions to end; without wait it fails with 408 if any session is open.
    */
   public void stopReplicators(String[] replicatorIds, boolean wait) {
      if (this.replicator == null && replicatorIds != null && replicatorIds.length > 0) {
         for(int i = 0; i < replicatorIds.length; ++i) {
            if (!this.isReplicatorRegistered(replicatorIds[i])) {
               throw new MinetraException(100, new StringBuffer().append("Replicator ").append(replicatorIds[i]).append(" has not been registered").toString());
            }
         }

         boolean interrupted = false;
         synchronized(this.replicators) {
            for(int i = 0; i < replicatorIds.length; ++i) {
               // A null entry means registered but not connected; activateReplicator wakes this
               // wait.
               while(this.replicators.get(replicatorIds[i]) == null) {
                  try {
                     this.replicators.wait();
                  } catch (InterruptedException ie) {
                     interrupted = true;
                  }
               }
            }
         }

         if (interrupted) {
            Thread.currentThread().interrupt();
         }
      }

      synchronized(this.sessions) {
         this.checkNotShuttingDown();
         if (wait) {
            this.shuttingDown = true;
            boolean interrupted = false;

            while(!this.sessions.isEmpty()) {
               try {
                  this.sessions.wait();
               } catch (InterruptedException ie) {
                  interrupted = true;
               }
            }

            if (interrupted) {
               Thread.currentThread().interrupt();
            }
         } else if (!this.sessions.isEmpty()) {
            throw new MinetraException(408);
         } else {
            this.shuttingDown = true;
         }
      }
   }

   /**
    * Each named replicator must still be connected; the call blocks until it reaches the final
    * checkpoint LSN.
    */
   private void checkpointReplicators(String[] replicatorIds, long lastCheckpointLSN) {
      for(int i = 0; i < replicatorIds.length; ++i) {
         ReplicationMasterThread master = this.replicators.get(replicatorIds[i]);
         if (master == null) {
            throw new MinetraException(2006, new IOException(new StringBuffer().append("Replicator ").append(replicatorIds[i]).append(" disconnected").toString()));
         }

         master.waitForLsn(lastCheckpointLSN);
      }

   }

   /**
    * Shutdown order: background threads stop, the cache is flushed and its flusher stopped, then a
    * master writes a final checkpoint, waits for the named replicators to reach it and closes all
    * connected masters, while a replica only flushes its log. A read-only server skips straight to
    * releasing resources.
    */
   public void removeReplicators(String[] replicatorIds) {
      if (!this.readOnly) {
         if (this.replicator == null) {
            this.indexCleaner.shutdown();
            this.logManager.stopCheckpointer();
         } else {
            this.replicator.shutdown();
         }

         this.getPageCache().flushAll();
         this.getPageCache().stopFlusher();
         if (this.replicator == null) {
            long lastCheckpointLSN = this.logManager.checkpoint();
            if (replicatorIds != null) {
               this.checkpointReplicators(replicatorIds, lastCheckpointLSN);
            }

            for (ReplicationMasterThread master : this.replicators.values()) {
               if (master != null) {
                  master.close();
               }
            }
         } else {
            this.logManager.flush();
         }
      }

      this.releaseResources();
   }

   /**
    * Only the first cause is kept. Background threads are stopped or woken, connected masters
    * disconnected and every session terminated; resources are released and the error handler runs
    * even if a step throws.
    */
   private void cleanupAfterFailure(Throwable cause) {
      try {
         if (this.fatalCause == null) {
            this.fatalCause = cause;
         }

         this.shuttingDown = true;
         if (this.replicator != null) {
            this.replicator.stopNow();
         }

         if (this.indexCleaner != null) {
            this.indexCleaner.stopNow();
         }

         if (this.logManager != null) {
            this.logManager.requestCheckpoint();
         }

         this.getPageCache().wakeFlusher();
         this.startListeners();

         for (ReplicationMasterThread master : this.replicators.values()) {
            if (master != null) {
               master.disconnect();
            }
         }

         // A copy: a session's rollback at terminate leaves the set.
         Iterator i = new ArrayList<TransactionSession>(this.sessions).iterator();

         while(i.hasNext()) {
            TransactionSession t = (TransactionSession)i.next();
            t.terminate();
         }
      } finally {
         try {
            this.releaseResources();
         } finally {
            this.handleError(cause);
         }
      }

   }

   /**
    * The log output is written to standard error when logging itself fails, and any failure of
    * cleanup is logged as a warning rather than propagated.
    */
   public void uncaughtException(Thread thread, Throwable uncaught) {
      if (this.scratchBuffer != null) {
         this.scratchBuffer = null;
      }

      try {
         LOGGER.log(Level.SEVERE, "Uncaught exception in thread {0}", thread);
         LOGGER.log(Level.SEVERE, "Uncaught exception was", uncaught);
      } catch (Throwable logfailure) {
         try {
            System.err.println("Failed to log uncaught exception:");
            System.err.println(uncaught.getClass().getName());
            System.err.println(uncaught.getMessage());
            System.err.println("Log attempt failed with:");
            System.err.println(logfailure.getClass().getName());
            System.err.println(logfailure.getMessage());
         } catch (Throwable ignore) {
            ;
         }
      }

      try {
         this.cleanupAfterFailure(uncaught);
      } catch (Throwable haltfailure) {
         LOGGER.log(Level.WARNING, "Exception in halt method", haltfailure);
      }

   }

   /**
    * Routes an error found on the current thread into the same cleanup path as an uncaught
    * exception, which shuts the server down.
    */
   public void handleFailure(Throwable t) {
      this.uncaughtException(Thread.currentThread(), t);
   }

   /**
    * Copies the session set first so dumping runs without the sessions monitor; a read-only debug
    * session reads for each dump and is always rolled back. A failed assertion is rethrown as
    * error 2.
    */
   public void printStatus(PrintWriter pw) {
      this.init();
      ArrayList<TransactionSession> snapshot;
      synchronized(this.sessions) {
         snapshot = new ArrayList<TransactionSession>(this.sessions);
      }

      AbstractSession printSession = this.createSession("debug");
      printSession.setReadOnlyMode(true);
      printSession.setUserContext(0L, 0, null);
      printSession.begin();

      try {
         for (TransactionSession session : snapshot) {
            session.dump(pw, printSession);
            pw.println();
         }

         pw.flush();
      } catch (AssertionError e) {
         throw new MinetraException(2, e, "Failed assertion in printSessionInformation");
      } finally {
         printSession.rollback();
      }

   }

   public String getMasterHost() {
      return this.version;
   }

   public int getPort() {
      return this.fileIo.getMaxOpenFiles();
   }

   public void setPort(int numFiles) {
      this.fileIo.setMaxOpenFiles(numFiles);
   }

   /**
    * nameHandler must be non-null, since usesJavaAuthentication tests only that field.
    */
   public void enableJavaAuthentication(String configurationEntry, MinetraNameHandlerIf nameHandler) {
      Assert.paramNotNull(nameHandler, "nameHandler");
      this.authConfigEntry = configurationEntry;
      this.nameHandler = nameHandler;
   }

   public void disableJavaAuthentication() {
      this.authConfigEntry = null;
      this.nameHandler = null;
   }

   public boolean usesJavaAuthentication() {
      return this.nameHandler != null;
   }

   public String getAuthConfigEntry() {
      return this.authConfigEntry;
   }

   public MinetraNameHandlerIf getNameHandler() {
      return this.nameHandler;
   }

   public boolean isReplicated() {
      return this.replicator != null;
   }

   /**
    * Uses the same error 8009 as checkWritable.
    */
   public void checkNotReplicated() {
      if (this.isReplicated()) {
         throw new MinetraException(8009);
      }
   }

   public boolean isReplicatorRegistered(String name) {
      synchronized(this.replicators) {
         return this.replicators.containsKey(name);
      }
   }

   /**
    * Only ids that are already registered are activated. Waiters in stopReplicators are woken.
    * Master only, because updateCheckpointLimit asserts that.
    */
   public void activateReplicator(String id, ReplicationMasterThread master) {
      this.init();
      synchronized(this.replicators) {
         if (this.replicators.containsKey(id)) {
            this.replicators.put(id, master);
            this.replicators.notifyAll();
         }
      }

      this.updateCheckpointLimit();
   }

   /**
    * The id stays registered with a null master, which makes updateCheckpointLimit keep every log
    * file until it reconnects.
    */
   public void deactivateReplicator(String id, ReplicationMasterThread master) {
      synchronized(this.replicators) {
         if (this.replicators.containsKey(id)) {
            this.replicators.put(id, null);
         }
      }

      this.updateCheckpointLimit();
   }

   public ReplicationMasterThread getReplicator(String id) {
      synchronized(this.replicators) {
         return this.replicators.get(id);
      }
   }

   /**
    * Lock order is the monitor, then replicators. The id is added with a null master and
    * persisted; if the rewrite fails it is removed again. A master then recomputes log retention,
    * a replica forwards the request to its replicator thread.
    */
   public void registerReplicator(String id) {
      synchronized(this.getMonitor()) {
         synchronized(this.replicators) {
            if (this.replicators.containsKey(id)) {
               throw new MinetraException(106, id);
            }

            this.replicators.put(id, null);
         }

         MinetraException exc = this.replaceServerFile((byte[])null);
         if (exc != null) {
            synchronized(this.replicators) {
               this.replicators.remove(id);
            }
            throw exc;
         }

         if (this.replicator == null) {
            this.updateCheckpointLimit();
         } else {
            this.replicator.requestAddReplicator(id);
         }

      }
   }

   /**
    * Removes the id and any connected master, rewrites the server file and puts both back if that
    * fails; an unknown id throws error 100.
    */
   public void unregisterReplicator(String id) {
      synchronized(this.getMonitor()) {
         boolean ok = false;
         ReplicationMasterThread master = null;
         synchronized(this.replicators) {
            if (this.replicators.containsKey(id)) {
               master = this.replicators.remove(id);
               ok = true;
            }
         }

         if (ok) {
            MinetraException exc = this.replaceServerFile((byte[])null);
            if (exc != null) {
               synchronized(this.replicators) {
                  this.replicators.put(id, master);
               }
               throw exc;
            }

            if (this.replicator == null) {
               this.updateCheckpointLimit();
            } else {
               this.replicator.requestRemoveReplicator(id);
            }
            return;
         }

      }

      throw new MinetraException(100, new StringBuffer().append("Replicator ").append(id).append(" has not been registered").toString());
   }

   public Iterator<String> getReplicatorIds() {
      synchronized(this.replicators) {
         return Collections.unmodifiableList(new ArrayList<String>(this.replicators.keySet())).iterator();
      }
   }

   /**
    * Example: connected masters reporting 7 and 4 give 4; with no replicators the limit stays
    * Integer.MAX_VALUE.
    */
   public void updateCheckpointLimit() {
      assert this.replicator == null;

      // a registered but disconnected replicator keeps every log file
      int oldest = Integer.MAX_VALUE;
      synchronized(this.replicators) {
         for (ReplicationMasterThread master : this.replicators.values()) {
            if (master == null) {
               oldest = 0;
               continue;
            }

            int open = master.computeOldestLsn();
            if (open < oldest) {
               oldest = open;
            }
         }
      }

      this.logManager.setOldestFileno(oldest);
   }

   /**
    * Receives the previous checkpoint LSN when the log writes a checkpoint. On a replica it goes
    * to the master as an acknowledgement (request 4; the redo thread acknowledges the new
    * checkpoint's LSN itself); a master has nothing to pass on.
    */
   public void setCheckpointLSN(long checkpointLSN) {
      if (this.replicator != null) {
         this.replicator.acknowledgeLsn(checkpointLSN);
      }
   }

   /**
    * Only a replica waits on its replicator for the LSN; a master returns at once.
    */
   public void notifyReplicator(long lsn) {
      if (this.replicator != null) {
         this.replicator.awaitRedoLsn(lsn);
      }

   }

   /**
    * Bit 1 flushes the page cache before suspending writes, bit 2 checkpoints before suspending
    * the log, bit 4 also forces data files and log to disk. Example: 7 does all three. Writes stay
    * suspended until forceFlush.
    */
   public void flushWithOptions(int options) {
      boolean flushCache = (options & 1) != 0;
      boolean checkpoint = (options & 2) != 0;
      boolean sync = (options & 4) != 0;
      this.getPageCache().suspendWrites(flushCache);
      this.getLogManager().suspend(checkpoint);
      if (sync) {
         this.syncFiles(true);
         this.getLogManager().forceToDisk();
      }

   }

   /**
    * Resumes what flushWithOptions suspended, cache first, then log.
    */
   public void forceFlush() {
      this.getPageCache().resumeWrites();
      this.getLogManager().resume();
   }

   public Map<String, Number> computeStatistics() {
      return new StatisticsMap(this);
   }

   public String[] getNames() {
      return STATISTIC_NAMES;
   }

   /**
    * Indexes follow STATISTIC_NAMES; any other index throws error 2.
    */
   public long getLong(int index) {
      switch(index) {
      case 0:
         return this.pagesRead;
      case 1:
         return this.pagesWritten;
      case 2:
         return this.transactionCommits;
      case 3:
         return this.transactionRollbacks;
      case 4:
         return this.transactionCheckpoints;
      default:
         throw new MinetraException(2);
      }
   }

   /**
    * Same index mapping as getLong, used to set or reset a counter.
    */
   public void setLong(int index, long value) {
      switch(index) {
      case 0:
         this.pagesRead = value;
         return;
      case 1:
         this.pagesWritten = value;
         return;
      case 2:
         this.transactionCommits = value;
         return;
      case 3:
         this.transactionRollbacks = value;
         return;
      case 4:
         this.transactionCheckpoints = value;
         return;
      default:
         throw new MinetraException(2);
      }
   }

}
