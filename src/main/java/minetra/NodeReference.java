/*
 * Refers to a segment by a long id within a remote session. The target database is fetched from
 * the session by that id. Equality and hash codes both use a SegmentId built from the session, the
 * target database and the id string the session assigns.
 */
package minetra;

import java.io.DataOutputStream;
import java.io.IOException;

public final class NodeReference extends Segment {
    
    private final long nodeId;
    
    public NodeReference(RemoteSession segment, long id) {        
        super(segment);
        this.nodeId = id;
    }

    public DatabaseNode getTarget() {
        return getSession().fetchDatabaseOfPage(nodeId);
    }

    public void writeTo(DataOutputStream out) throws IOException {
        // Serialized form: one zero byte followed by the 8-byte id.
        out.writeByte(0);
        out.writeLong(nodeId);
    }

    public SegmentId toSegmentId() {
        final RemoteSession session = getSession();
        final DatabaseNode db = getTarget();
        final String name = getId();
        return new SegmentId(session, db, name, false);
    }

    /**
     * Each call rebuilds the SegmentId, which fetches the target database from the session again.
     */
    public int hashCode() {
        return toSegmentId().hashCode();
    }

    public boolean equals(Object obj) {
        return toSegmentId().equals(obj);
    }

    public String getId() {
        return getSession().getSegmentId(this);
    }
    public DatabaseNode getOwningDatabase() {
        return getTarget();
    }

}
