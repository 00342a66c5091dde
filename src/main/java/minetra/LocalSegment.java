/*
 * Wraps a server segment together with the transaction session that uses it, so that segment
 * operations run under that session. These operations include creating and listing data files and
 * deleting the segment. Each data file is handed out as a FileHandle tied to the same session.
 * Equality needs the very same segment and session objects. The hash uses the segment alone, which
 * still agrees with equals.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.DataOutputStream;
import java.util.Iterator;

/**
 * Segment handle bound to a segment and a transaction session.
 *
 */
public final class LocalSegment extends AbstractSegment {
    private final ServerSegment segment;
	private final TransactionSession session;
	public LocalSegment(final ServerSegment segment, final TransactionSession session) {
		this.segment = segment;
		this.session = session;
	}
	public AbstractSession getSession() {
		return session;
	}

	private ServerCore getEngine()	{
		return session.getEngine();
	}

    public DatabaseNode getOwningDatabase() {
        return session.getDatabase(segment.getDatabase().nextPageId());
    }

    public ServerSegment getSegment() {
        return segment;
    }

    public void write(final DataOutputStream output)  {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "Cannot write local segment");
    }

    public boolean isInMemory() {
        return false;
    }

    public int hashCode() {
	    return segment.hashCode();
    }

    public boolean equals(Object o) {
	    if (o instanceof LocalSegment) {
		    LocalSegment seg=(LocalSegment) o;
		    return seg.segment==segment && seg.session==session;
	    }
	    return false;
    }

    public String getId() {
        return segment.getSegmentId();
    }

    /**
     * The checks run in this order: the session must be active, the engine must not be replicated,
     * and the session must be writable. Only after all three pass is the data file created.
     */
    public FileLengthSource createFile(final String path, final long maxSize) {
        session.ensureActive();
        getEngine().checkNotReplicated();
        session.ensureWritable();
        SegmentFile datafile = segment.createDatafile(session, path, maxSize, false, 0);
        return new FileHandle(datafile, session);
    }

    public FileLengthSource fetchDefaultFile() {
        return new FileHandle(segment.getFirstDatafile(), session);
    }

    /**
     * Adapts the segment's data file iterator lazily, building one FileHandle per element as next
     * is called; remove is refused.
     */
    public Iterator<FileHandle> getFiles() {
        final Iterator<SegmentFile> datafiles = segment.iterateDatafiles();
        return new Iterator<FileHandle>() {
            public boolean hasNext() {
                return datafiles.hasNext();
            }
            public FileHandle next() {
                return new FileHandle(datafiles.next(), session);
            }
            public void remove() { throw new UnsupportedOperationException(); }
        };
    }

    public long getFreeSpace() {
        return segment.getFreeBytes();
    }

    public void delete() {
        session.ensureActive();
        getEngine().checkNotReplicated();
        // The segment with the id "default" cannot be deleted and raises INVALID_USE.
        if(segment.getSegmentId().equals("default")) {
            throw new MinetraException(MinetraException.INVALID_USE);
        }
        segment.commit(false);
    }

	public boolean isTemporary() {
		return segment.isTemp();
	}
}
