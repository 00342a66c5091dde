/*
 * Serves one replica over a socket. After a handshake it alternates between reading one control
 * request and sending one chunk of the transaction log from the current position, until reading or
 * writing fails. It tracks its own minimum log file number (minLsn), the replicator ids it was
 * told about, and oldestLsn, the lowest number still needed by all of them, which it sends with
 * every chunk. Other threads can block in waitForLsn until the replica acknowledges a position;
 * close and disconnect end the loop by closing the socket.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ReplicationMasterThread extends Thread {
    private static final Logger log = Logger.getLogger(ReplicationMasterThread.class.getName());
    
    private final ServerCore server;
    private final Socket socket;
    private final DataInputStream input;
    private final DataOutputStream output;
    private long lsn;
    private final byte[] buffer;
    private int oldestLsn;
    private int minLsn;
    private final HashSet<String> replicatorIds = new HashSet<String>();
    private String replicatorId;
    private long acknowledgedLsn;

    public ReplicationMasterThread(PageStore srv, Socket sock) throws IOException {
        super(srv, new StringBuffer("replication master ").append(sock).toString());
        // Daemon, so an open replication link does not keep the JVM running; server stays null
        // when the store is not a ServerCore, and handshake then rejects the connection.
        setDaemon(true);
        server = (srv instanceof ServerCore) ? (ServerCore)srv : null;
        this.socket = sock;
        OutputStream out = sock.getOutputStream();
        try {
            // Buffers match the socket's own buffer sizes when the socket reports them; otherwise
            // the stream defaults are used.
            int size = sock.getSendBufferSize();
            out = new BufferedOutputStream(out, size);
        } catch (SocketException se) {
            out = new BufferedOutputStream(out);
        }
        output = new DataOutputStream(out);
        InputStream in = sock.getInputStream();
        try {
            int size = sock.getReceiveBufferSize();
            in = new BufferedInputStream(in, size);
        } catch (SocketException se) {
            in = new BufferedInputStream(in);
        }
        input = new DataInputStream(in);
        buffer = new byte[srv.getCacheSize() + 10];
    }

    private boolean handshake() throws IOException {
        boolean ok = false;

        // The request is an int version, the replicator id, and the starting log position, then
        // further replicator ids, each preceded by a true boolean and ended by false. The reply is
        // one status byte from the first check that fails, taken in this order; only 1 continues,
        // and it is followed by oldestLsn.
        int version = input.readInt();
        replicatorId = input.readUTF();
        lsn = input.readLong();
        minLsn = TransactionLog.lsnToFileNumber(lsn);
        boolean hasReplicator = input.readBoolean();
        while (hasReplicator) {
            String id = input.readUTF();
            replicatorIds.add(id);
            hasReplicator = input.readBoolean();
        }
        if (server == null) {
            output.write(2);
        } else if (server.isReplicated()) {
            output.write(4);
        } else if (!server.isReplicatorRegistered(replicatorId)) {
            output.write(3);
        } else if (version != 0) {
            output.write(5);
        } else if (server.getReplicator(replicatorId) != null) {
            output.write(6);
        } else if ((lsn = server.getLogManager().getLogStart(lsn)) == 0L) {
            output.write(7);
        } else {
            output.write(1);
            computeOldestLsn();
            output.writeInt(oldestLsn);
            server.activateReplicator(replicatorId, this);
            ok = true;
        }
        output.flush();
        return ok;
    }

    @Override
    public void run() {
        try {
            log.log(Level.FINE, "Starting replication master thread for socket {0}", socket);
            if (!handshake()) {
                return;
            }
            // Each turn of the loop needs one request from the replica before the next chunk is
            // sent; a request of 0 just lets the chunk go out. An IOException, such as the peer
            // closing the socket, ends the thread quietly.
            while (true) {
                handleRequest();
                sendRecord();
            }
        } catch (IOException ioe) {
            // ignore
        } catch (RuntimeException rte) {
            log.log(Level.SEVERE, "RuntimeException in replication master", rte);
            throw rte;
        } catch (Error err) {
            log.log(Level.SEVERE, "Error in replication master", err);
            throw err;
        } finally {
            try {
                log.log(Level.FINE, "Ending replication master thread for socket {0}", socket);
                closeSocket();
                // Also runs when the handshake fails; any failure here is logged, not thrown.
                server.deactivateReplicator(replicatorId, this);
            } catch (Throwable t) {
                log.log(Level.WARNING, "Exception in replication master cleanup", t);
            }
        }
    }

    private void handleRequest() throws IOException {
        int request = input.readUnsignedByte();

        switch (request) {
        case 0:
            break;
        case 1:
            String id = input.readUTF();
            // Locked because computeOldestLsn, which is public, iterates this set under the same
            // lock.
            synchronized (replicatorIds) {
                replicatorIds.add(id);
            }
            computeOldestLsn();
            break;
        case 2:
            id = input.readUTF();
            synchronized (replicatorIds) {
                replicatorIds.remove(id);
            }
            computeOldestLsn();
            break;
        case 3:
            minLsn = input.readInt();
            server.updateCheckpointLimit();
            break;
        case 4:
            long lsn = input.readLong();
            synchronized (this) {
                // Wakes threads blocked in waitForLsn so they recheck the acknowledged position.
                acknowledgedLsn = lsn;
                notifyAll();
            }
            break;
        default:
            throw new IOException(new StringBuffer("Unknown request type ").append(request).toString());
        }
    }

    private void sendRecord() throws IOException {
        lsn = server.getLogManager().readReplicationChunk(lsn, buffer);
        output.writeInt(oldestLsn);

        // The chunk starts with a short length. A length of 0 sends only those 2 bytes; otherwise
        // length + 18 bytes go out, so a length of 100 sends 118 bytes.
        int length = PageHandle.readShort(buffer, 0);
        int datalength = (length == 0) ? 2 : length + 18;
        output.write(buffer, 0, datalength);
        output.flush();
    }

    public int computeOldestLsn() {
        synchronized (replicatorIds) {
            // Takes the smallest minLsn among this thread and every listed replicator that is
            // active, and any listed id with no active thread forces 0. For example, own 12 and
            // others 9 and 15 give 9. The minimum is stored in oldestLsn, but the method returns
            // this thread's own minLsn.
            int oldest = minLsn;
            Iterator itr = replicatorIds.iterator();
            while (itr.hasNext()) {
                String id = (String)itr.next();
                ReplicationMasterThread master = server.getReplicator(id);
                if (master == null) {
                    oldest = 0;
                } else if (master.minLsn < oldest) {
                    oldest = master.minLsn;
                }
            }
            oldestLsn = oldest;
        }
        return minLsn;
    }

    private void closeSocket() {
        try {
            if (!socket.isClosed()) {
                socket.close();
            }
        } catch (IOException e) {
            // A failed close interrupts this thread object, and waiters are notified either way so
            // waitForLsn sees the closed socket.
            interrupt();
        } finally {
            synchronized (this) {
                notifyAll();
            }
        }
    }

    public synchronized void waitForLsn(long checkpointLSN) {
        boolean interrupted = false;
        // Interrupts do not end the wait, and the interrupt flag is restored afterwards. A closed
        // socket throws even if the position was reached.
        while (acknowledgedLsn < checkpointLSN && !socket.isClosed()) {
            try {
                wait();
            } catch (InterruptedException ie) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (socket.isClosed()) {
            throw new MinetraException(MinetraException.IO_ERROR, 
                    new IOException(new StringBuffer("Replicator ").append(replicatorId).append(" disconnected").toString()));
        }
    }

    public void close() {
        closeSocket();
    }

    public void disconnect() {
        closeSocket();
    }
}
