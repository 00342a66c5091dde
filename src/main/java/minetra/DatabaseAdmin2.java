/*
 * Administers a federation through one transaction session, and almost every call is forwarded to
 * the server core that the session's engine returns. Databases come back as DatabaseNode objects,
 * opened on the page id that the Database reports. Calls that change state first run ensureOpen.
 * Creating and deleting databases, and changing the password or the license key, also run
 * checkNotReplicated. The plain getters skip both checks.
 */
package minetra;

import com.minetra.error.Assert;

import java.nio.channels.WritableByteChannel;
import java.util.Iterator;

/**
 * DatabaseAdmin2 is the administration class of a federation.
 * It contains methods to create, remove or modify databases.
 */
public final class DatabaseAdmin2 extends AbstractFederation {

    private final TransactionSession session;
    
    public DatabaseAdmin2(TransactionSession session) {
        super();
        this.session = session;
    }

    public AbstractSession getImpl() {
    	return session;
    }
    
    /**
     * {@inheritDoc}
     */
    public ServerCore getRemoteManager() {
        return session.getEngine();
    }
    
    /**
     * The node is rooted at offset 0 of the fetched page and carries the given name.
     */
    private DatabaseNode openDatabasePage(long dbPage, String name) {
        PageHandle page = session.getPage(dbPage);
        return new DatabaseNode(page, 0, name);
    }

    private DatabaseNode toDatabase(Database db) {
        long dbPage = db.nextPageId();
        String name = db.getName();
        return openDatabasePage(dbPage, name);
    }
    
    public DatabaseNode createDatabaseImpl(String databaseName, String dbaPassword, String path, long maxSize) {
        // The order matters: open check, write check and replication check come first, then a
        // transaction is started, and only then is the database created inside it.
        ensureOpen();
        getRemoteManager().checkWritable();
        getRemoteManager().checkNotReplicated();
        session.ensureTransaction();
    	Database db = getRemoteManager().createDatabase(session, databaseName, dbaPassword, path, maxSize, false); 
        return toDatabase(db);
    }
    
    public void deleteDatabase(String databaseName)  {
        ensureOpen();
        getRemoteManager().checkNotReplicated();
        getRemoteManager().dropDatabase(databaseName, false);
    }

    public Iterator<String> getDatabaseNames() {
        return getRemoteManager().iterateReplicatorIds();
    }
    
    public boolean hasDatabase(String name) {
        return getRemoteManager().hasDatabase(name);
    }

    public void setSuperUserPassword(String newPassword) {
        ensureOpen();
        getRemoteManager().checkNotReplicated();
        // The new password is encoded before it reaches the server core.
        getRemoteManager().setPassword(PasswordEncoder.encode(newPassword), false);
    }

    public void setLicenseKey(String key) {
        ensureOpen();
        getRemoteManager().checkNotReplicated();
        getRemoteManager().setLicenseKey(key, false);
    }
    
    public DatabaseNode getDatabaseImpl(String name) {
        ensureOpen();
        return toDatabase(getRemoteManager().getDatabase2(name));
    }

    public boolean getKeepLogFiles() {
        return getRemoteManager().isKeepLogFiles();
    }
    
    public void setKeepLogFiles(boolean keepLogFiles)  {
        ensureOpen();
        getRemoteManager().setKeepLogFiles(keepLogFiles);
    }
    
    public void backup(WritableByteChannel out, int options) {
        ensureOpen();
        getRemoteManager().backupTo(out, options);
    }
    
    public void registerReplicator(String id) {
        // A null id is rejected before the open check runs.
        Assert.paramNotNull(id, "id");
        ensureOpen();
        getRemoteManager().registerReplicator(id);
    }
    
    public void unregisterReplicator(String id) {
        Assert.paramNotNull(id, "id");
        ensureOpen();
        getRemoteManager().unregisterReplicator(id);
    }

    public Iterator<String> getReplicators() {
        return getRemoteManager().getReplicatorIds();
    }
    
    public void shutdown(String[] replicatorIds) {
        ensureOpen();
        // The session's transaction is finished before the replicators are shut down, and the
        // store is marked closed last.
        session.finishTransaction();
        getRemoteManager().shutdownReplicators(replicatorIds, true);
        getRemoteManager().getDriver().storeClosed();
    }

    public void suspendDiskWrites(int options) {
        ensureOpen();
    	// The caller's options go to flushWithOptions; resumeDiskWrites forces a flush with no
    	// options.
    	getRemoteManager().flushWithOptions(options);
    }

    public void resumeDiskWrites()  {
        ensureOpen();
        getRemoteManager().forceFlush();
    }   
}
