package minetra;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/** Replicator thread on the server. <p>

   Receives redo log records from the master, writes them to the local redo log and has them
   re-done by a separate redo thread.

*/
public final class ReplicatorThread extends Thread {

    /**
     * Shared by this thread and its RedoThread.
     */
    private static final Logger logger = Logger.getLogger(ReplicatorThread.class.getName());

    private final ServerCore server;
    private final String host;
    private final int port;

    /** Creates sockets for connecting to remote master replica. */
    private final SocketFactory socketFactory;

    /** ID for this replica. */
    private final String replicaId;

    /** Mapping local database paths to remote database paths. */
    private final MinetraFederationFactoryIf.PathMapper pathMapper;

    private Socket socket;
    private DataInputStream input;
    private DataOutputStream output;

    /**
     * Id received from the master, passed on to the transaction log as oldest file number.
     */
    private int masterId;

    /** True when shutting down. */
    private volatile boolean stopped;

    /**
     * Queue of requests to send to the master.
     */
    private final List<Request> pendingRequests = Collections.synchronizedList(new LinkedList<Request>());

    /** Thread for updating files on disk from replicated log records. We actually read the redo log records
     * twice. Once in the replicator thread just to write the raw data to local disk and once in the
     * RedoThread. */
    private final RedoThread redoThread;

    /**
     * Buffer for receiving data from master. This array is passed to the local transaction log for
     * storage in the redo log.
     */
    private final byte[] buffer;

    /**
     * Type of a request to the master.
     */
    private static final class Request {
        // request types: 0=none, 1=add replica, 2=remove replica, 3=log file closed, 4=redo LSN
        public byte type;
        // only used for add/remove replica requests
        public String replicatorId;
        // only used for log file closed requests
        public int pageId;
        // only used for redo LSN requests
        public long lsn;
    }

    /**
     * Creates a replicator thread and starts it.
     *
     * @param srv Server for which we are replicating.
     * @param host Host to connect to.
     * @param port Port to connect to.
     * @param ssl True to use encrypted communication with the master.
     * @param id Replica id at the master.
     * @param pathMapper Mapper between master and local database file name and path.
     * @param transactions Map from transaction id to redo session that redo thread assumes responsibility for.
     * @throws IOException Could not connect to master.
     */
    public ReplicatorThread(
        final ServerCore srv,
        final String host,
        final int port,
        final boolean ssl,
        final SocketFactory socketFactory,
        final String id,
        final MinetraFederationFactoryIf.PathMapper pathMapper,
        final HashMap<Long,TransactionSession> transactions)
        throws IOException
    {
        // Daemon, so a running replicator never keeps the JVM alive.
        super(srv, "replicator " + id + " to " + host + ':' + port);
        setDaemon(true);
        server = srv;
        this.host = host;
        this.port = port;
        // A supplied factory always wins; ssl only chooses the default when none is given.
        this.socketFactory = (socketFactory != null) ? socketFactory : ((ssl) ? SSLSocketFactory.getDefault()
            : SocketFactory.getDefault());
        replicaId = id;
        this.pathMapper = pathMapper;

        // Redo begins at the local log's next LSN, where replicated records will be appended.
        final long lsn = srv.getLogManager().getNextLsn();
        redoThread = new RedoThread(lsn, transactions);
        // One page less 8 bytes, e.g. 4096-byte pages give a 4088-byte buffer.
        buffer = new byte[srv.getPageSize() - 8];

        // connect to master immediately, before returning
        connect();
        // Connecting before start makes the constructor throw when the master is unreachable, and
        // gives run open streams from the start.
        start();
    }

    /**
     * Reconnects to the master.
     *
     * @throws IOException Failed to connect to master.
     */
    private void connect() throws IOException {
        // set up socket
        socket = socketFactory.createSocket(host, port);
        socket.setKeepAlive(true);
        // Each round trip is a small request followed by a wait for a reply, so Nagle delays would
        // stall every record.
        socket.setTcpNoDelay(true);
        output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), socket.getSendBufferSize()));

        // send protocol and replica id
        output.write(3); // protocol version
        output.writeInt(0);
        output.writeUTF(replicaId); // replica id for identifying this replica at the master
        // Tells the master from which LSN to resume sending.
        final long currentLSN = server.getLogManager().getNextLsn();
        output.writeLong(currentLSN);
        final Iterator<String> replicators = server.getReplicatorIds();
        while (replicators.hasNext()) {
            output.writeBoolean(true);
            output.writeUTF(replicators.next());
        }
        output.writeBoolean(false);
        // The buffered stream holds the handshake until this flush. The reply read below would
        // otherwise wait forever.
        output.flush();

        input = new DataInputStream(new BufferedInputStream(socket.getInputStream(),
            socket.getReceiveBufferSize()));
        // receive protocol status
        final int status = input.readUnsignedByte();
        // Only status 1 continues; every other value ends the connect with an exception.
        switch (status) {
        case 1:
            // ready to replicate
            break;
        case 2:
            throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Cannot connect to remote X-Hive/DB server");
        case 3:
            throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Replicator id " + replicaId + " not registered at server");
        case 4:
            throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Cannot replicate from other replica");
        case 5:
            throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Replication protocol version error");
        case 6:
            throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Replicator id " + replicaId + " already connected to server");
        case 7:
            throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Replicator id " + replicaId + " ahead of master, did you run a regular server on this replica?");
        default:
            throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Unknown status from replication master: " + status);
        }
        // Sent only after a successful status, and handed on as the oldest file number.
        masterId = input.readInt();
        server.getLogManager().setOldestFileno(masterId);
    }

    /**
     * Waits for incoming records and writes them to local redo log.
     */
    public void run() {
        try {
            // The redo thread starts here, not in the constructor, so it runs only once the
            // replicator does.
            redoThread.start();
            while (!stopped) {
                // replicateLoop returns after one record, so a stop is seen between records.
                replicateLoop();
            }
        } catch (final RuntimeException rte) {
            logger.log(Level.SEVERE, "RuntimeException in replicator", rte);
            // Rethrown after logging; the finally block closes the socket in every case.
            throw rte;
        } catch (final Error err) {
            logger.log(Level.SEVERE, "Error in replicator", err);
            throw err;
        } finally {
            closeSocket();
        }
    }

    /**
     * Replicator loop.
     */
    private void replicateLoop() {
        // Lockstep protocol: each round sends exactly one request, possibly empty, and reads
        // exactly one reply.
        while (true) {
            if (stopped) {
                return;
            }
            try {
                sendRequest();
                receiveRecord();
                break;
            } catch (final IOException ioe) {
                // After a stop, shutdown or stopNow has closed the socket, so the error is
                // expected and not logged.
                if (stopped) {
                    return;
                }
                logger.log(Level.INFO, "Communication error with master", ioe);
                closeSocket();
                // reconnect, try until successful or a stop is requested
                while (!stopped) {
                    try {
                        // Waits 10 seconds between attempts. An interrupt is treated as fatal
                        // rather than as a stop.
                        sleep(10000L);
                        connect();
                        logger.log(Level.INFO, "Communication with master restored");
                        // After reconnecting, the outer loop retries the send and receive on the
                        // new streams.
                        break; // while
                    } catch (final InterruptedException ie) {
                        throw new MinetraException(MinetraException.INTERNAL_ERROR, ie, "Unexpected interrupt");
                    } catch (final IOException dummy) { // failed connect, try again
                    }
                }
            }
        }
    }

    /**
     * Sends a request to the master.
     *
     * @throws IOException Communication failure.
     */
    private void sendRequest() throws IOException {
        if (pendingRequests.isEmpty()) {
            // A zero type byte means no request; the master still answers with one reply.
            output.writeByte(0);
        } else {
            final Request request = pendingRequests.remove(0);
            output.writeByte(request.type);
            // Payload per type: replica id for 1 and 2, file number for 3, LSN for 4.
            switch (request.type) {
            case 1:
            case 2:
                output.writeUTF(request.replicatorId);
                break;
            case 3:
                output.writeInt(request.pageId);
                break;
            case 4:
                output.writeLong(request.lsn);
                break;
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                    "Unknown request type " + request.type);
            }
        }
        output.flush();
    }

    /**
     * Receives a record from the master and writes it to the local redo log.
     * @throws IOException Communication error.
     */
    private void receiveRecord() throws IOException {
        // Every reply begins with the master id, even an empty one.
        masterId = input.readInt();
        server.getLogManager().setOldestFileno(masterId);
        final int length = input.readUnsignedShort();
        // A zero length carries no LSNs and no body.
        if (length == 0) {
            // no record received
            return;
        }
        final long lsn = input.readLong();
        final long pageLSN = input.readLong();

        // The buffer is reused for every record, so writeReplicated must be done with it before
        // the next read.
        input.readFully(buffer, 0, length);
        final boolean closed = server.getLogManager().writeReplicated(pageLSN, lsn, length, buffer);
        // Wakes the redo reader so it picks up the record just written.
        redoThread.flushReader();

        // log file was closed, tell the master
        if (closed) {
            final Request request = new Request();
            request.type = 3;
            // Reports the closed file by the file number of the record's page LSN.
            request.pageId = TransactionLog.lsnToFileNumber(pageLSN);
            pendingRequests.add(request);
        }
    }

    /**
     * Closes the current socket.
     */
    private void closeSocket() {
        try {
            socket.close();
        } catch (final IOException ioe) { // ignore
        }
    }

    /**
     * Shuts down the replicator. This method waits until the replicator thread has stopped.
     */
    public void shutdown() {
        // Order matters. The redo thread is stopped first, and closing the socket unblocks a read
        // in run so the join below can finish.
        stopped = true;
        redoThread.stopAndJoin();
        closeSocket();
        boolean interrupted = false;
        for (; ; ) {
            try {
                join();
                break;
            } catch (final InterruptedException ie) {
                // Keeps waiting after an interrupt and restores the flag once the thread has
                // ended.
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Immediately stops the replicator. This does not wait for the replicator thread to be stopped.
     */
    public void stopNow() {
        // Same signals as shutdown, without waiting for either thread.
        stopped = true;
        redoThread.requestStop();
        closeSocket();
    }

    /**
     * Returns the current redo LSN up to which log records have been re-done.
     *
     * @return Current redo LSN.
     */
    public long getRedoLsn() {
        return redoThread.getLsn();
    }

    /**
     * Queues a request to the master to add a replicator.
     *
     * @param replicatorId Replica id to add.
     */
    public void requestAddReplicator(final String replicatorId) {
        // This replica's own id is never sent in an add or remove request.
        if (replicaId.equals(replicatorId)) {
            return;
        }
        final Request request = new Request();
        request.type = 1;
        request.replicatorId = replicatorId;
        pendingRequests.add(request);
    }

    /**
     * Queues request 4: tells the master an LSN that this replica has checkpointed, as
     * applyRecord does for each checkpoint record it applies.
     */
    public void acknowledgeLsn(final long lsn) {
        final Request request = new Request();
        request.type = 4;
        request.lsn = lsn;
        pendingRequests.add(request);
    }

    /**
     * Queues a request to the master to remove a replicator.
     *
     * @param replicatorId Replica id to remove.
     */
    public void requestRemoveReplicator(final String replicatorId) {
        if (replicaId.equals(replicatorId)) {
            return;
        }
        final Request request = new Request();
        request.type = 2;
        request.replicatorId = replicatorId;
        pendingRequests.add(request);
    }

    /** Waits until the redo LSN has reached or passed the specified LSN, or until stopped. */
    public void awaitRedoLsn(final long lsnToAwait) {
        redoThread.awaitLsn(lsnToAwait);
    }

    /**
     * Thread for updating files on disk from replicated log records. We actually read the redo log records
     * twice. Once in the replicator thread just to write the raw data to local disk and once in the
     * RedoThread.
     */
    private final class RedoThread extends Thread {
        /** Map of transaction id to TransactionSession. */
        private final HashMap<Long,TransactionSession> transactions;
        /** Reader for redo log that gives access to our copy of the redo records. */
        private final TransactionLog.ReplicatedLogReader reader;
        /** LSN up to which records have been redone. */
        private long lastLsn;
        /** True if stopped. */
        private volatile boolean stopped;

        /**
         * Creates the RedoThread.
         *
         * @param lsn LSN to start scanning from.
         * @param transactions Map of transaction id to TransactionSession.
         */
        public RedoThread(final long lsn, final HashMap<Long,TransactionSession> transactions) {
            // Runs in the same thread group as the replicator, also as a daemon.
            super(ReplicatorThread.this.server, "redo " + replicaId + " to " + host + ':' + port);
            setDaemon(true);
            this.transactions = transactions;
            reader = ReplicatorThread.this.server.getLogManager().new ReplicatedLogReader(lsn);
            lastLsn = lsn;
        }

        /**
         * Redoes log records until stopped.
         */
        public void run() {
            try {
                while (!stopped) {
                    processNext();
                }
            } catch (final RuntimeException rte) {
                logger.log(Level.SEVERE, "RuntimeException in redo", rte);
                throw rte;
            } catch (final Error err) {
                logger.log(Level.SEVERE, "Error in redo", err);
                throw err;
            }
        }

        /**
         * Processes next log record.
         */
        private void processNext() {
            final byte[] record = reader.readRecord();
            // reader.stop can return control here during a stop; the record is then skipped rather
            // than applied.
            if (stopped) { // stopped while reading
                return;
            }

            applyRecord(reader.getRecordLsn(), record);
        }

        /**
         * Applies a redo log record.
         *
         * @param lsn The LSN of the log record.
         * @param record Byte array containing the redo log record.
         */
        private void applyRecord(final long lsn, final byte[] record) {
            // The first byte selects the record kind: 1 and 17 are handled specially. Every other
            // kind carries a transaction id at offset 1.
            final int type = PageHandle.readUnsignedByte(record, 0);
            Long idObj;
            TransactionSession session;

            switch (type) {
            case 1:
                applySystemRecord(lsn, record);
                // also, queue a redo LSN request for the master
                final Request request = new Request();
                request.type = 4;
                request.lsn = lsn;
                // Once a system record is applied, its LSN is queued for the master as the redo
                // LSN.
                getPendingRequests(ReplicatorThread.this).add(request);
                break;
            case 17:
                try {
                    BootstrapRecord.replay(server, record, pathMapper);
                } catch (final IOException ioe) {
                    throw new MinetraException(MinetraException.IO_ERROR, ioe);
                }
                break;
            default:
                final long id = PageHandle.readLong(record, 1);
                idObj = new Long(id);
                // Transactions not handed over through the constructor map get a session on their
                // first record, starting at this LSN.
                session = transactions.get(idObj);
                if (session == null) {
                    session = new TransactionSession(ReplicatorThread.this.server, id, lsn, lsn);
                    transactions.put(idObj, session);
                }
                final boolean end = session.redoLogRecord(lsn, record);
                // When the session reports its end, it is dropped from the map and the local log
                // is flushed through this record.
                if (end) {
                    transactions.remove(idObj);
                    server.getLogManager().flushTo(lsn);
                }
                break;
            }

            synchronized (this) {
                // the reader's next LSN, not the record's LSN
                lastLsn = reader.getNextLsn();
                // Wakes threads blocked in awaitLsn.
                notifyAll();
            }
        }

        /**
         * Applies a checkpoint log record.
         *
         * @param checkpointLSN The LSN of the log record.
         * @param record Byte array containing the redo log record.
         */
        private void applySystemRecord(final long checkpointLSN, final byte[] record) {
            // A system record carries the redo LSN at offset 1.
            final long systemRedoLSN = PageHandle.readLong(record, 1);
            server.getPageCache().flushPagesBefore(systemRedoLSN);
            server.getLogManager().writeCheckpoint(checkpointLSN, systemRedoLSN);
        }

        /** Returns the current LSN of this thread. */
        public synchronized long getLsn() {
            return lastLsn;
        }

        /** Flushes the redo log reader managed by this thread. */
        public void flushReader() {
            reader.wakeWriters();
        }

        /**
         * Stops the redo thread and waits for it to terminate.
         */
        public void stopAndJoin() {
            stopped = true;
            reader.stop();
            boolean interrupted = false;
            for (; ; ) {
                try {
                    join();
                    break;
                } catch (final InterruptedException ie) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        /** Requests this thread to stop without waiting for it. */
        public void requestStop() {
            stopped = true;
            reader.stop();
            synchronized (this) {
                // Releases awaitLsn callers so they observe the stop.
                notifyAll();
            }
        }

        /** Waits until the LSN to await has been reached. */
        public synchronized void awaitLsn(final long lsnToAwait) {
            boolean interrupted = false;
            // Returns on stop even if the LSN was never reached. Interrupts do not end the wait;
            // the flag is restored afterwards.
            while ((!stopped) && (lastLsn < lsnToAwait)) {
                try {
                    wait();
                } catch (final InterruptedException ie) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Gets the server. */
    public static ServerCore getServer(final ReplicatorThread replicator) {
        return replicator.server;
    }

    /** Gets the replicaId. */
    public static String getReplicaId(final ReplicatorThread replicator) {
        return replicator.replicaId;
    }

    /** Gets the host. */
    public static String getHost(final ReplicatorThread replicator) {
        return replicator.host;
    }

    /** Gets the port. */
    public static int getPort(final ReplicatorThread replicator) {
        return replicator.port;
    }

    /** Gets the logger. */
    public static Logger getLogger() {
        return logger;
    }

    /** Gets the pendingRequests. */
    public static List getPendingRequests(final ReplicatorThread replicator) {
        // RedoThread queues its redo LSN requests through this.
        return replicator.pendingRequests;
    }

    /** Gets the pathMapper. */
    public static MinetraFederationFactoryIf.PathMapper getPathMapper(final ReplicatorThread replicator) {
        return replicator.pathMapper;
    }
}
