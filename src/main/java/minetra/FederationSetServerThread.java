package minetra;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * Worker thread that executes requests from clients of a federation set.
 */
public final class FederationSetServerThread extends Thread
{
    /** The Federation Set that this thread run on top. */
    private final FederationSet federationSet;

    /** The Socket that this thread can talk to its client on. */
    private final Socket socket;

    /** The Output stream from this thread to the client */
    private ObjectOutputStream output;

    /**
     * Create a new thread serving the given FederationSet on the given Socket.
     */
    public FederationSetServerThread(FederationSet federationSet, Socket socket)
    {
	super("Federation set server on " + socket);
	this.federationSet = federationSet;
        this.socket        = socket;
    }

    /**
     * Start interaction with a newly connected client.
     * A request consists of:
     * I      -  Integer protocol version (for error detection)
     * U      -  Byte type tag
     * I      -  Integer number of following arguments
     * ...       the serialized arguments
     * If the request fails then the exception is written to the
     * socket's output stream.
     */
    public void run()
    {
        try {
            final ObjectInputStream in;
            try {
                socket.setKeepAlive(true);
                socket.setTcpNoDelay(true);
                in = openRequestInput();
                openOutput();
            } catch (final IOException ioe) {
                socket.close();
                throw ioe;
            }
            boolean closeSocket = true;
            try {
                closeSocket = handleRequest(in);
            } catch (final Throwable throwable) {
                output.writeObject(throwable);
            } finally {
                if (closeSocket) {
                    output.close();
                    socket.close();
                }
            }
        } catch (final IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Open a stream from which serialized objects and other types
     * can be read.
     */
    public ObjectInputStream openInput()
        throws IOException
    {
        return new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
    }

    /**
     * Open the request stream, accepting only the argument types of the protocol.
     */
    private ObjectInputStream openRequestInput()
        throws IOException
    {
        return new ObjectInputStream(new BufferedInputStream(socket.getInputStream()))
        {
            protected Class<?> resolveClass(final ObjectStreamClass desc)
                throws IOException, ClassNotFoundException
            {
                final String name = desc.getName();
                if (!name.equals("java.lang.String") && !name.equals("java.lang.Integer")
                    && !name.equals("java.lang.Byte") && !name.equals("java.lang.Boolean")
                    && !name.equals("java.lang.Number")) {
                    throw new InvalidClassException(name, "Class not allowed in request");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Open a stream to which serialized objects and other types
     * can be written. Closing it leaves the socket open.
     */
   public ObjectOutputStream openOutput()
        throws IOException
    {
        return output = new ObjectOutputStream(
             new BufferedOutputStream(new FilterOutputStream(socket.getOutputStream())
             {
                 public void close()
                 {
                 }
             }));
    }

    private Map<String,String> selectMap(final Object typeByte)
        throws IOException
    {
        final Map<String,String> map;
        switch ((Byte) typeByte) {
          case 1: map = federationSet.getFederationMap();     break;
          case 2: map = federationSet.getFederationSetMap();  break;
          default: throw new IOException("Unknown map type " + typeByte);
        }
        return map;
    }

    private static int nextId = 0;

    private static final HashMap<Integer,Socket> sockets = new HashMap<Integer,Socket>();

    /**
     * Execute the given request from the given stream.
     * Returns false when the socket has been handed over to another handler.
     */
    private boolean handleRequest(final ObjectInputStream in) throws Exception
    {
        // Read the request type and version
        final int version = in.readInt();
        if (version != 1) {
            throw new IllegalArgumentException("Incorrect protocol version");
        }
        final int type = in.readByte();
        final int nargs = in.readInt();
        final Object[] args = new Object[nargs];
        for ( int i=0; i!=nargs; ++i ) {
            args[i] = in.readObject();
        }

        // Execute the method
        Object result = null;
        switch (type) {
          case 1:  federationSet.createFederationSet((String) args[0]); break;
          case 2:  federationSet.deleteFederationSet((String) args[0]); break;
          case 3:  federationSet.createFederation((String) args[0], 
                                                  (String) args[1], 
                                                  (Integer)args[2], 
                                                  (String) args[3]);   break;
          case 4:  {
             final Map<String,String> map = selectMap(args[0]);
             result = new HashMap<String,String>(map);
             break;
          }
          case 5:  {
             final Map<String,String> map = selectMap(args[0]);
             result = map.put((String) args[1], (String) args[2]);
             break;
          }
          case 6:  {
              final String name = (String) args[0];
              final MinetraDriverIf driver = federationSet.getFederation(name);
              output.writeObject(null);
              output.close();
              driver.acceptConnection(socket);
              return false;
          }
          case 7:  {
              final String name = (String) args[0];
              final MinetraFederationSetIf fs = federationSet.getFederationSet(name);
              output.writeObject(null);
              output.close();
              fs.acceptConnection(socket);
              return false;
          }
          case 8:  {
              final String bootstrapFilename = (String) args[0];
              final boolean hasMapper = (Boolean) args[1];
              final Integer id;
              synchronized (sockets) {
                  id = nextId++;
              }
              output.writeObject(id);
              output.close();
              restoreFederation(id, bootstrapFilename, hasMapper);
              openOutput(); // Reopen the output that was closed above
              break;
          }
          case 9:  {
              final int id = ((Integer) args[0]).intValue();
              output.writeObject(null);
              output.close();
              putSocket(id, socket);
              return false;
          }
          case 11: {
              final String bootstrapFilename = (String) args[0];
              federationSet.deleteFederation(bootstrapFilename);
              break;
          }
          default:
              throw new IllegalArgumentException("Unknown request type " + type);
        }

        // Some actions require a return value.
        output.writeObject(result);
        return true;
    }

    private void restoreFederation(final Integer id, 
                                   final String bootstrapFilename, 
                                   final boolean hasMapper) 
        throws Exception
    {
        final Socket dataSocket = takeSocket(id);
        ReadableByteChannel channel = dataSocket.getChannel();
        if (channel == null) {
            final InputStream stream = dataSocket.getInputStream();
            channel = Channels.newChannel(stream);
        }
        final MinetraFederationFactoryIf.PathMapper mapper = new PathMapperClient(this);
        federationSet.restoreFederation(channel, bootstrapFilename, hasMapper ? mapper : null);
    }

    private static Socket takeSocket(final Integer id) throws InterruptedException
    {
        Socket socket;
        synchronized (sockets) {
            while ((socket=sockets.remove(id))==null) {
                sockets.wait();
            }
        }
        return socket;
    }

    private static void putSocket(final Integer id, final Socket socket)
    {
        synchronized (sockets) {
            sockets.put(id, socket);
            sockets.notifyAll();
        }
    }
    
}
