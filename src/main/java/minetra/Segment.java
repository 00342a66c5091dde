/*
 * Represents a segment that lives behind a RemoteSession. Every file, space and lifecycle
 * operation forwards to the session with this object as the segment argument, and subclasses
 * supply writeTo to serialize the reference.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.util.Iterator;

public abstract class Segment extends AbstractSegment {
	
	private final RemoteSession session;
	
    /**
     * The session is fixed at construction and every delegating method dereferences it, so it must
     * not be null.
     */
    public Segment(RemoteSession ses) {
        this.session = ses;
    }

    public final RemoteSession getRemoteSession() {
        return this.session;
    }

    /**
     * Returns the same object as getRemoteSession, typed as AbstractSession.
     */
    public final RemoteSession getSession() {
        return this.session;
    }

    public final ServerSegment getSegment() {
        // A remote reference holds no local segment, so this always throws MinetraException 2.
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                           "No segment in remote segment reference");
    }

    /**
     * Fixed at false for every instance; the segment's data is reached through session calls.
     */
    public final boolean isInMemory() {
         return false;
    }

    public final FileLengthSource createFile(String path, long maxSize) {
        return this.session.createFile(this, path, maxSize);
    }

    public final FileLengthSource fetchDefaultFile() {
        return this.session.createDefaultFile(this);
    }

    public final Iterator<RemoteSegmentFile> getFiles() {
        return this.session.listFiles(this);
    }
    
    public final long getFreeSpace() {
        return this.session.getSegmentSize(this);        
    }

    /**
     * Deletion is delegated to the session's dropSegment; this object keeps its session reference
     * afterwards.
     */
    public final void delete() {
        this.session.dropSegment(this);    
    }
    
    public final boolean isTemporary() {
        return this.session.existsSegment(this);
    }

    /**
     * Write the reference to this segment (see writeTo).
     */
    public final void write(java.io.DataOutputStream output) throws java.io.IOException {
        writeTo(output);
    }

    public abstract void writeTo(java.io.DataOutputStream output) throws java.io.IOException;
}
