/*
 * Supplies the in-memory segment variant, whose identity is the pair of database and session.
 * isInMemory and isTemporary return true, getFiles returns an empty iterator rather than throwing,
 * getFreeSpace returns 0, and getId returns a fixed string.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.DataOutputStream;
import java.util.Iterator;

/**
 * In-memory segment bound to one database and one session. It has no backing ServerSegment, no files
 * and no free space, and every file or write operation throws.
 */
public class RamSegment extends AbstractSegment {

    private final AbstractSession session;
    private final DatabaseNode database;

    public RamSegment(DatabaseNode db, AbstractSession ses) {
        this.database = db;
        this.session = ses;
    }

    @Override
    public AbstractSession getSession() {
        return session;
    }

    @Override
    public DatabaseNode getOwningDatabase() {
        return database;
    }

    public ServerSegment getSegment() {
        // A missing backing segment is reported as INTERNAL_ERROR. The file and delete operations
        // below report INVALID_PARAMETER instead.
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "No segment for ram segment");
    }

    public void write(DataOutputStream output) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "Cannot write ram segment");
    }

    public boolean isInMemory() {
        return true;
    }

    public int hashCode() {
        // Uses only the database, so two segments that are equal under equals, which also requires
        // the same session, always hash alike.
        return database.hashCode();
    }

    public boolean equals(Object o) {
        if (o instanceof RamSegment) {
            RamSegment seg = (RamSegment) o;
            // The database is compared with equals, but the session is compared by reference, so
            // segments from different session objects are never equal.
            return seg.database.equals(this.database) && seg.session == this.session;
        }
        return false;
    }

    @Override
    public String getId() {
        return "RAM_SEGMENT_NAME";
    }

    @Override
    public FileLengthSource createFile(String filename, long maxSize) {
        throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot add file to ram segment");
    }

    @Override
    public FileLengthSource fetchDefaultFile() {
        throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot get default file of ram segment");
    }

    @Override
    public Iterator<FileLengthSource> getFiles() {
        return EmptyCollections.emptyIterator();
    }

    @Override
    public long getFreeSpace() {
        return 0;
    }

    @Override
    public void delete() {
        throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot delete ram segment");
    }

    @Override
    public boolean isTemporary() {
        return true;
    }

}
