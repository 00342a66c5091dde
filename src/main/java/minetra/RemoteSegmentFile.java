/*
 * Stands for a segment reached through a remote session and identified by a long id. The file
 * name, segment handle and size limits are all fetched from the session with that id. Two
 * instances are equal when they share the same session object and the same id.
 */
package minetra;

import com.minetra.core.interfaces.MinetraSegmentIf;

public final class RemoteSegmentFile extends FileLengthSource
{
    private final RemoteSession session;
    private final long segmentId;

    public RemoteSegmentFile(RemoteSession ses, long id) {
        this.session = ses;
        this.segmentId = id;
    }
    

    public long getLength()
    {
        return segmentId;
    }
    
    public int hashCode() {
        // Equal instances share the session and the id, so they also share this sum, which keeps
        // hashCode consistent with equals.
        return session.hashCode() + PageStore.getFileNumber(segmentId);
    }
    
    public boolean equals(Object o) {
        if(o instanceof RemoteSegmentFile) {
            RemoteSegmentFile other = (RemoteSegmentFile)o;
            return other.segmentId==segmentId && other.session==session;
        }
        return false;
    }

    public String getFileName() {
        return session.getFileName(segmentId);
    }
    public MinetraSegmentIf getSegment() {
        // Each call builds a new NodeReference over the same session and id.
        return new NodeReference(session, segmentId);
    }

    public long getMaxFileSize() {
        return session.getMaxSize(segmentId);
    }
    
    
    public void setMaxFileSize(long maxFileSize) {
        session.setMaxSize(segmentId, maxFileSize);
    }
    
    public long getCurrentFileSize() {
        return session.getCurrentSize(segmentId);
    }
}
