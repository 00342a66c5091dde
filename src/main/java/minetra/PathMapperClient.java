/*
 * Maps a path by sending the request to a federation server and reading back a String. getPath
 * serializes a MapperData holding the three arguments to the connection's output stream, closes
 * that stream, and then calls readReply. readReply checks a header and reads the argument objects.
 * The constructor calls readReply once at once and asserts that the reply is null.
 */
package minetra;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * PathMapper that asks a federation server for the mapped path.
 */
public final class PathMapperClient implements MinetraFederationFactoryIf.PathMapper
{

    
    /**
     * Serializable carrier for one request. resolvePath lets the receiving side pass the stored
     * fields to its own mapper.
     */
    static final class MapperData implements Serializable
    {
        
        public MapperData(String originalPath, String databaseName, String segmentId)
        {
            this.originalPath = originalPath;
            this.databaseName = databaseName;
            this.segmentId = segmentId;
        }

        public String resolvePath(MinetraFederationFactoryIf.PathMapper mapper)
            throws IOException
        {
            return mapper.getPath(originalPath, databaseName, segmentId);
        }

        private String originalPath;
        private String databaseName;
        private String segmentId;
        
    }


    public PathMapperClient(FederationSetServerThread server) throws IOException
    {
        queryconnection = server;
        String reply = readReply();
        assert reply == null : reply;
    }

    private String readReply()
        throws IOException
    {
        try
        {
            ObjectInputStream in = queryconnection.openInput();
            in.setObjectInputFilter(PathMapperClient::filterReply);
            // Reply layout: an int version that must be 1, a byte type that must be 10, an int
            // argument count, and then that many objects. Only the first object is returned, cast
            // to String.
            int version = in.readInt();
            if(version != 1)
                throw new IllegalArgumentException("Incorrect protocol version");
            int type = in.readByte();
            if(type != 10)
                throw new IllegalArgumentException("Unexpected request type " + type);
            int nargs = in.readInt();
            Object args[] = new Object[nargs];
            for(int i = 0; i < nargs; i++)
                args[i] = in.readObject();

            return (String)args[0];
        }
        catch(ClassNotFoundException cnfe)
        {
            // ClassNotFoundException is rethrown as an IOException that keeps the cause, so
            // callers handle only one exception type.
            IOException ioe = new IOException("Returned unknown class");
            ioe.initCause(cnfe);
            throw ioe;
        }
    }

    private static ObjectInputFilter.Status filterReply(ObjectInputFilter.FilterInfo info)
    {
        Class<?> cls = info.serialClass();
        // A null class means the check concerns only limits such as depth or array length, so
        // UNDECIDED leaves it to the stream. Any class other than String is rejected, String
        // arrays included.
        if(cls == null)
            return ObjectInputFilter.Status.UNDECIDED;
        return cls == String.class ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
    }

    public String getPath(String originalPath, String databaseName, String segmentId)
        throws IOException
    {
        MapperData data = new MapperData(originalPath, databaseName, segmentId);
        ObjectOutputStream out = queryconnection.openOutput();
        out.writeObject(data);
        out.close();
        return readReply();
    }

    private final FederationSetServerThread queryconnection;

}
