/*
 * Forwards database administration to the RemoteSession given at construction: creating, opening,
 * listing and deleting databases, passwords, keys, backup, replicators and disk-write suspension.
 * getImpl, getDatabaseNames, hasDatabase, getKeepLogFiles and getReplicators call the session
 * directly, while every other method calls ensureOpen first.
 */
package minetra;

import java.nio.channels.WritableByteChannel;
import java.util.Iterator;

/**
 * Administrative interface of a session: creates, opens and deletes
 * databases and controls server-wide settings, backup, replication
 * and disk writes.
 *
 */
public final class DatabaseAdmin extends AbstractFederation
{
    /**
     * Creates a new DatabaseAdmin on top of the given session.
     */
    public DatabaseAdmin(RemoteSession session)
    {
        // Every method later dereferences this field, so the session passed in is expected to be
        // non-null.
        this.session = session;
    }

    /**
     * Returns the underlying session.
     */
    public AbstractSession getImpl()
    {
        return session;
    }

    /**
     * The session that performs the administrative operations.
     */
    private final RemoteSession session;

    public DatabaseNode createDatabaseImpl(String databaseName,
                                          String dbaPassword,
                                          String path,
                                          long maxSize)
    {
        ensureOpen();
        return session.createDatabase(databaseName, dbaPassword, path, maxSize);
    }


    /**
     * Opens the database with the given name.
     */
    public DatabaseNode getDatabaseImpl(String name)
    {
        ensureOpen();
        return session.openDatabase(name);
    }

    public void deleteDatabase(String databaseName)
    {
        ensureOpen();
        session.deleteDatabase(databaseName);
    }

    public Iterator<String> getDatabaseNames()
    {
        return session.listDatabases();
    }

    public boolean hasDatabase(String name)
    {
        return session.existsDatabase(name);
    }

    public void setSuperUserPassword(String newPassword)
    {
        ensureOpen();
        session.changePassword(newPassword);
    }

    public void setLicenseKey(String key)
    {
        ensureOpen();
        session.setKey(key);
    }

    /**
     * Returns session.isStarted() rather than any stored log-file setting.
     */
    public boolean getKeepLogFiles()
    {
        return session.isStarted();
    }

    /**
     * The flag is handed to session.stopServer, and no field here records it.
     */
    public void setKeepLogFiles(boolean keepLogFiles)
    {
        ensureOpen();
        session.stopServer(keepLogFiles);
    }

    /**
     * The channel and options go straight to session.backup; no bytes are written here.
     */
    public void backup(WritableByteChannel out, int options)
    {
        ensureOpen();
        session.backup(out, options);
    }

    public void registerReplicator(String id)
    {
        ensureOpen();
        session.addReplicator(id);
    }

    public void unregisterReplicator(String id)
    {
        ensureOpen();
        session.removeReplicator(id);
    }

    public Iterator<String> getReplicators()
    {
        return session.getReplicatorIds();
    }

    /**
     * Only forwards the ids to session.setReplicators.
     */
    public void shutdown(String[] replicatorIds)
    {
        ensureOpen();
        session.setReplicators(replicatorIds);
    }

    /**
     * options are passed through unchanged, while resumeDiskWrites takes none and calls
     * session.resume.
     */
    public void suspendDiskWrites(int options)
    {
        ensureOpen();
        session.suspend(options);
    }

    public void resumeDiskWrites()
    {
        ensureOpen();
        session.resume();
    }
}
