package minetra;

import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.ServerType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A database of a federation as the server keeps it: its name and its segments, each with its
 * data files, as the bootstrap file lists them. The database's own node (DatabaseNode) stands at slot
 * 0 of the first data page of its first segment.
 */
public final class Database
{
    private final ServerCore server;
    private final String name;
    /** By segment id, in the order of the bootstrap file; guarded by the server's monitor. */
    private final Map<String, ServerSegment> segments = new LinkedHashMap<String, ServerSegment>();
    /** Transactions that use the database now. */
    private int users;
    /** Cleared when the database is dropped. */
    private boolean valid = true;

    public Database(ServerCore server, String name)
    {
        this.server = server;
        this.name = name;
    }

    public ServerCore getServer()
    {
        return server;
    }

    public String getName()
    {
        return name;
    }

    public void addSegment(ServerSegment segment)
    {
        segments.put(segment.getSegmentId(), segment);
    }

    /**
     * The segment with that id, or null.
     */
    public ServerSegment getSegment(String id)
    {
        synchronized (server.getMonitor()) {
            return segments.get(id);
        }
    }

    /**
     * The default segment, made with the database.
     */
    public ServerSegment firstSegment()
    {
        return segmentIterator().next();
    }

    /**
     * A snapshot of the segments, so iteration needs no lock.
     */
    public Iterator<ServerSegment> segmentIterator()
    {
        synchronized (server.getMonitor()) {
            return new ArrayList<ServerSegment>(segments.values()).iterator();
        }
    }

    /**
     * The page of the database's node: the first page after the header of the first data file.
     */
    public long nextPageId()
    {
        return firstSegment().getFirstDatafile().getHeaderId() + 1;
    }

    /**
     * Makes the database's node with its user store, its root library and its administrator,
     * whose password is dbaPassword. The session is bound to this database.
     */
    public void initialize(TransactionSession session, String databaseName, String dbaPassword)
    {
        LocalSegment segment = new LocalSegment(firstSegment(), session);
        DatabaseNode database = DatabaseNode.create(segment, databaseName);
        LibraryImpl root = LibraryImpl.create(segment, database, null, 0L, 0);
        root.addLocalCatalog();
        // The root, like every child library (LibraryImpl.createChildLibraryWithOptions), has its name index.
        root.getIndexList().addLibraryNameIndex("Library Name Index");
        database.setReference(root);
        database.createUserList().addUser(MinetraConfig.getValue("com.minetra.core.administrator"), dbaPassword);
    }

    /**
     * Adds a segment with its first data file at path. During redo (session null) an existing id
     * is skipped and returns null; otherwise it is an error.
     */
    public ServerSegment createSegment(TransactionSession session, String id, String path, long maxSize, boolean temp, boolean redo)
    {
        synchronized (server.getMonitor()) {
            if (segments.containsKey(id)) {
                if (redo) {
                    return null;
                }
                throw new MinetraException(MinetraException.SEGMENT_ID_EXISTS, id);
            }
            byte[] log = redo ? null : BootstrapRecord.createDatabaseRecord(name, id, path, temp);
            ServerSegment segment = new ServerSegment(this, id, temp);
            SegmentFile file = server.createDataFile(session, segment, path, 0);
            segment.addDatafile(file);
            segments.put(id, segment);
            MinetraException exc = server.replaceServerFile(log);
            if (exc != null) {
                segments.remove(id);
                server.removeDataFile(file);
                throw exc;
            }
            if (!redo) {
                file.createHeader(session);
                segment.logCreation(session);
                if (maxSize != 0L) {
                    file.setMaxFileSize(session, maxSize);
                }
            }
            return segment;
        }
    }

    /**
     * Removes the segment and its data files from the bootstrap file; the files are closed after
     * the server's monitor is released.
     */
    public void dropSegment(ServerSegment segment, SegmentFile[] datafiles, boolean redo)
    {
        String id = segment.getSegmentId();
        byte[] log = redo ? null : BootstrapRecord.createDropSegmentRecord(name, id);
        synchronized (server.getMonitor()) {
            segments.remove(id);
            MinetraException exc = server.replaceServerFile(log);
            if (exc != null) {
                segments.put(id, segment);
                throw exc;
            }
            for (SegmentFile file : datafiles) {
                server.removeDataFile(file);
            }
        }
        for (SegmentFile file : datafiles) {
            server.releaseFile(file);
        }
    }

    /**
     * Describes the database and its segments in the bootstrap file.
     */
    public void addToSchema(ServerType serverDesc)
    {
        DatabaseType databaseDesc = serverDesc.addNewDatabase();
        databaseDesc.setName(name);
        for (ServerSegment segment : segments.values()) {
            segment.describeIn(databaseDesc);
        }
    }

    /**
     * Taken by each transaction that uses the database; a dropped database is not found.
     */
    public synchronized void acquire()
    {
        if (!valid) {
            throw new MinetraException(MinetraException.DATABASE_NOT_FOUND, name);
        }
        users++;
    }

    public synchronized void release()
    {
        users--;
    }

    /**
     * Marks the database dropped; refused while a transaction uses it.
     */
    public synchronized void invalidate()
    {
        if (users > 0) {
            throw new MinetraException(MinetraException.DATABASE_IN_USE, name);
        }
        valid = false;
    }
}
