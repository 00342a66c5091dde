/*
 * Value object naming a segment by its owning database and name, with a userDefined flag that only
 * affects the written form. writeTo serializes all three. equals and hashCode use only database
 * and name, so ids differing only in userDefined are equal. equals also accepts a NodeReference
 * and compares against its toSegmentId.
 */
package minetra;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Identifies a segment by its database and its name.
 */
public final class SegmentId extends Segment
{
    /** The local database part */
    private final DatabaseNode database;
    /** name of the segment */
    private final String name;
    private final boolean userDefined;

    public SegmentId(RemoteSession session, DatabaseNode database, String name, boolean userDefined)
    {
        super(session);
        this.database = database;
        this.name = name;
        this.userDefined = userDefined;
    }

    public DatabaseNode getOwningDatabase()
    {
        return database;
    }
    
    public void writeTo(DataOutputStream out) throws IOException
    {
        // Layout: one type byte (2 if user-defined, else 1), the database page id as an 8-byte
        // long, then the name in DataOutputStream's modified UTF-8 with a 2-byte length prefix.
        // Readers must follow this order.
        final byte type = userDefined ? (byte) 2 
                : (byte) 1;
        out.writeByte(type);
        out.writeLong(database.getPageId());//database part
        out.writeUTF(name);//name part
    }

    /**
     * Adds the file number of the database's page id to the name hash; int overflow wraps, which
     * still gives a usable hash.
     */
    public int hashCode()
    {
        return 
            PageStore.getFileNumber(database.getPageId()) + 
            name.hashCode();
    }

    public boolean sameAs(SegmentId seg)
    {
        return database.equals(seg.database) && name.equals(seg.name);
    }
    
    public boolean equals(Object o)
    {
        if(o instanceof SegmentId)
        {
            SegmentId seg = (SegmentId)o;
            return sameAs(seg);
        }
        else if(o instanceof NodeReference)
        {
            NodeReference ref = (NodeReference)o;
            SegmentId other = ref.toSegmentId();
            return sameAs(other);
        }
        return false;
    }
    
    public String getId()
    {
        return name;
    }
}
