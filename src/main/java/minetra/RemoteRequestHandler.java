package minetra;

import com.rc.retroweaver.runtime.Autobox;
import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.transaction.xa.Xid;

public final class RemoteRequestHandler extends Thread {
    private static final Logger log;
    private final PageStore server;
    private final ConnectionListener listener;
    private final Socket socket;
    private final DataInputStream input;
    private final DataOutputStream output;
    private AbstractSession session;
    // set once the success marker of a response has been written
    private boolean responding;
    private boolean aborted;
    private boolean shutdownRequested;

    public RemoteRequestHandler(PageStore server, ConnectionListener listener, Socket socket) throws IOException {
        super(server, new StringBuffer().append("request handler ").append(socket).toString());
        this.setDaemon(true);
        this.server = server;
        this.listener = listener;
        this.socket = socket;
        OutputStream out = socket.getOutputStream();

        try {
            int size = socket.getSendBufferSize();
            out = new BufferedOutputStream(out, size);
        } catch (SocketException se) {
            out = new BufferedOutputStream(out);
        }

        this.output = new DataOutputStream(out);
        InputStream in = socket.getInputStream();

        try {
            int size = socket.getReceiveBufferSize();
            in = new BufferedInputStream(in, size);
        } catch (SocketException se) {
            in = new BufferedInputStream(in);
        }

        this.input = new DataInputStream(in);
        String name = new StringBuffer().append(this.input.readUTF()).append(" from ").append(socket.toString()).toString();
        this.session = server.newSession(name);
        this.session.leave();
    }

    private void closeSocket() {
        try {
            if(!this.socket.isClosed()) {
                this.socket.close();
            }
        } catch (IOException e) {
            this.interrupt();
        }

    }

    private Object readObject() throws IOException {
        int size = this.input.readInt();
        byte[] data = new byte[size];
        this.input.readFully(data);
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ObjectInputStream ois = new ObjectInputStream(bis);

        try {
            return ois.readObject();
        } catch (ClassNotFoundException cnfe) {
            IOException ioe = new IOException();
            ioe.initCause(cnfe);
            throw ioe;
        }
    }

    private void writeObject(Object object) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(object);
        oos.close();
        this.output.writeInt(bos.size());
        bos.writeTo(this.output);
    }

    public void run() {
        try {
            log.log(Level.FINE, "Starting receiver thread for socket {0}", this.socket);
            this.session.join();

            while(!this.shutdownRequested) {
                try {
                    this.responding = false;
                    this.handleRequest();
                } catch (RuntimeException rte) {
                    // once a response has been started the exception can no longer be sent to the client
                    if(this.responding) {
                        throw rte;
                    }

                    this.output.writeByte(1);
                    this.writeObject(rte);
                }

                this.output.flush();
            }
        } catch (IOException e) {
            try {
                if(this.session != null && !this.aborted && this.session.isOpen()) {
                    this.session.rollback();
                }
            } catch (RuntimeException rte) {
                log.log(Level.SEVERE, "RuntimeException in receiver rollback", rte);
                throw rte;
            } catch (Error err) {
                log.log(Level.SEVERE, "Error in receiver rollback", err);
                throw err;
            }
        } catch (RuntimeException rte) {
            log.log(Level.SEVERE, "RuntimeException in receiver", rte);
            throw rte;
        } catch (Error err) {
            log.log(Level.SEVERE, "Error in receiver", err);
            throw err;
        } finally {
            try {
                log.log(Level.FINE, "Ending receiver thread for socket {0}", this.socket);
                this.closeSocket();
                this.listener.removeReceiver(this);
            } catch (Throwable t) {
                log.log(Level.WARNING, "Exception in receiver cleanup", t);
            }

        }

    }

    public SocketAddress getRemoteAddress() {
        return this.socket.getRemoteSocketAddress();
    }

    public boolean closeIfRemoteMatches(SocketAddress address) {
        SocketAddress myAddress = this.socket.getRemoteSocketAddress();
        boolean match = address.equals(myAddress);
        if(match) {
            this.closeSocket();
            this.session.interrupt();
        }

        return match;
    }

    public boolean releaseIfRemoteMatches(SocketAddress address) {
        SocketAddress myAddress = this.socket.getRemoteSocketAddress();
        boolean match = address.equals(myAddress);
        if(match) {
            this.session.interrupt();
        }

        return match;
    }

    public void finish() {
        if(this.shutdownRequested) {
            this.listener.removeReceiver(this);
        } else {
            this.closeSocket();
        }

    }

    public void abort() {
        this.aborted = true;
        this.closeSocket();
    }

    private AbstractSegment readSegment() throws IOException {
        int type = this.input.readUnsignedByte();
        long pageid;
        long dbPage;
        switch(type) {
            case 0:
                pageid = this.input.readLong();
                return this.session.getSegment(pageid);
            case 1:
            case 2:
                dbPage = this.input.readLong();
                DatabaseNode dbRef = this.session.getDatabase(dbPage);
                String id = this.input.readUTF();
                boolean useDefault = type == 2;
                return this.session.getSegment(dbRef, id, useDefault);
            default:
                throw new IOException(new StringBuffer().append("Unknown remote segment type ").append(type).toString());
        }
    }

    private void beginResponse() throws IOException {
        this.responding = true;
        this.output.writeByte(0);
    }

    private void handleRequest() throws IOException {
        int type = this.input.readUnsignedByte();
        switch(type) {
            case 0: {
                int version = this.input.readInt();
                if(version != 1) {
                    throw new MinetraException(100, new StringBuffer().append("Unexpected protocol version ").append(version).toString());
                }

                boolean readonly = this.session.getReadOnlyMode();
                this.beginResponse();
                this.output.writeBoolean(readonly);
                break;
            }
            case 1: {
                int pagesize = this.session.getPageSize();
                this.beginResponse();
                this.output.writeInt(pagesize);
                break;
            }
            case 2: {
                this.session.begin();
                long transId = this.session.getTransactionId();
                this.beginResponse();
                this.output.writeLong(transId);
                break;
            }
            case 3: {
                boolean downgradelocks = this.input.readBoolean();
                int commitOption = this.input.readInt();
                this.session.checkpoint(downgradelocks, commitOption);
                long transId = this.session.getTransactionId();
                this.beginResponse();
                this.output.writeLong(transId);
                break;
            }
            case 4: {
                int commitOption = this.input.readInt();
                this.session.commit(commitOption);
                this.beginResponse();
                break;
            }
            case 5:
                this.session.rollback();
                this.beginResponse();
                break;
            case 6: {
                boolean authSession = this.input.readBoolean();
                boolean prechecked = this.input.readBoolean();
                String username = this.input.readUTF();
                String password = this.input.readUTF();
                String databaseName = this.input.readBoolean()?this.input.readUTF():null;
                if(authSession) {
                    this.session.authenticate(username, password, databaseName, prechecked);
                } else {
                    assert !prechecked;

                    this.server.configure(username, password, databaseName);
                }

                this.beginResponse();
                if(authSession && !prechecked) {
                    this.output.writeLong(this.session.getDatabasePage());
                    int userId = this.session.getUserId();
                    this.output.writeInt(userId);
                    if(userId != 0) {
                        int[] groupIds = this.session.getGroupIds();
                        this.output.writeInt(groupIds.length);

                        for(int i = 0; i < groupIds.length; ++i) {
                            this.output.writeInt(groupIds[i]);
                        }
                    }
                }
                break;
            }
            case 7: {
                long ownerId = this.input.readLong();
                long pageid = this.session.allocatePage(ownerId);
                this.beginResponse();
                this.output.writeLong(pageid);
                break;
            }
            case 8: {
                AbstractSegment segment = this.readSegment();
                boolean temporaryPage = this.input.readBoolean();
                long pageid = this.session.allocateSegmentPage(segment, temporaryPage);
                this.beginResponse();
                this.output.writeLong(pageid);
                break;
            }
            case 9: {
                long pageid = this.input.readLong();
                this.session.releasePage(pageid);
                this.beginResponse();
                break;
            }
            case 10: {
                long pageid = this.input.readLong();
                AbstractSegment segRef = this.session.getSegment(pageid);
                DatabaseNode dbRef = segRef.getOwningDatabase();
                long dbPage = dbRef.getPageId();
                this.beginResponse();
                this.output.writeLong(dbPage);
                break;
            }
            case 11: {
                long pageid = this.input.readLong();
                int lockType = this.input.readInt();
                Page page = this.session.lockPage(pageid, lockType);
                byte[] data = page.getData();
                this.beginResponse();
                this.output.write(data);
                break;
            }
            case 12: {
                long pageid = this.input.readLong();
                int lockType = this.input.readInt();
                long receivedLSN = this.input.readLong();
                Page page = this.session.lockPage(pageid, lockType);
                byte[] data = page.getData();
                long requiredLSN = Page.readLsn(data);
                boolean uptodate = receivedLSN == requiredLSN;
                this.beginResponse();
                this.output.writeBoolean(uptodate);
                if(!uptodate) {
                    this.output.write(data);
                }
                break;
            }
            case 13: {
                long ownerId = this.input.readLong();
                int lockType = this.input.readInt();
                boolean add = this.session.addLock(ownerId, lockType);
                this.beginResponse();
                this.output.writeBoolean(add);
                break;
            }
            case 14: {
                long pageid = this.input.readLong();
                boolean updated = this.input.readBoolean();
                // The client's copy of the page is taken into a frame of its own and handed to the
                // session, which logs it against the cached version (or as a new page) and
                // releases it, as a local session does with a page it wrote.
                Page page = this.session.getBufferManager().newPage(pageid, (PageHandle) null);
                byte[] data = page.getData();
                this.input.readFully(data);
                this.session.updatePage(page, updated);
                this.beginResponse();
                break;
            }
            case 15: {
                boolean mode = this.input.readBoolean();
                this.session.setReadOnlyMode(mode);
                boolean actual = this.session.getReadOnlyMode();
                this.beginResponse();
                this.output.writeBoolean(actual);
                break;
            }
            case 16: {
                long dbpage = this.input.readLong();
                DatabaseNode dbref = this.session.getDatabase(dbpage);
                ArrayList segments = new ArrayList();
                Iterator itr = dbref.getSegments();

                while(itr.hasNext()) {
                    AbstractSegment seg = (AbstractSegment)itr.next();
                    segments.add(seg.getId());
                }

                int num = segments.size();
                this.beginResponse();
                this.output.writeInt(num);

                for(int i = 0; i < num; ++i) {
                    this.output.writeUTF((String)segments.get(i));
                }
                break;
            }
            case 17: {
                long dbpage = this.input.readLong();
                String id = this.input.readUTF();
                String path = this.input.readBoolean()?this.input.readUTF():null;
                long maxSize = this.input.readLong();
                DatabaseNode dbref = this.session.getDatabase(dbpage);
                this.session.createSegment(dbref, id, path, maxSize);
                this.beginResponse();
                break;
            }
            case 18: {
                int wait = this.session.getWaitOption();
                this.beginResponse();
                this.output.writeInt(wait);
                break;
            }
            case 19: {
                int wait = this.input.readInt();
                this.session.setWaitOption(wait);
                this.beginResponse();
                break;
            }
            case 20: {
                String databaseName = this.input.readUTF();
                String dbaPassword = this.input.readUTF();
                String path = this.input.readBoolean()?this.input.readUTF():null;
                long maxSize = this.input.readLong();
                DatabaseNode dbref = this.session.getDatabaseManager().createDatabaseChecked(databaseName, dbaPassword, path, maxSize);
                long dbpage = dbref.getPageId();
                this.beginResponse();
                this.output.writeLong(dbpage);
                break;
            }
            case 21: {
                String databaseName = this.input.readUTF();
                this.session.getDatabaseManager().deleteDatabase(databaseName);
                this.beginResponse();
                break;
            }
            case 22: {
                ArrayList names = new ArrayList();
                Iterator itr = this.server.iterateReplicatorIds();

                while(itr.hasNext()) {
                    names.add(itr.next());
                }

                int num = names.size();
                this.beginResponse();
                this.output.writeInt(num);

                for(int i = 0; i < num; ++i) {
                    this.output.writeUTF((String)names.get(i));
                }
                break;
            }
            case 23: {
                String key = this.server.getLocation();
                this.beginResponse();
                this.output.writeBoolean(key != null);
                if(key != null) {
                    this.output.writeUTF(key);
                }
                break;
            }
            case 24: {
                String name = this.input.readUTF();
                boolean result = this.session.getDatabaseManager().hasDatabase(name);
                this.beginResponse();
                this.output.writeBoolean(result);
                break;
            }
            case 25: {
                String newPassword = this.input.readUTF();
                this.session.getDatabaseManager().setSuperUserPassword(newPassword);
                this.beginResponse();
                break;
            }
            case 26: {
                String key = this.input.readUTF();
                this.session.getDatabaseManager().setLicenseKey(key);
                this.beginResponse();
                break;
            }
            case 27: {
                String name = this.input.readUTF();
                DatabaseNode dbref = this.session.getDatabaseManager().getDatabaseImpl(name);
                long dbpage = dbref.getPageId();
                this.beginResponse();
                this.output.writeLong(dbpage);
                break;
            }
            case 28: {
                long pageid = this.input.readLong();
                FileLengthSource file = this.session.getFile(pageid);
                String name = file.getFileName();
                this.beginResponse();
                this.output.writeUTF(name);
                break;
            }
            case 29: {
                long pageid = this.input.readLong();
                FileLengthSource file = this.session.getFile(pageid);
                long maxSize = file.getMaxFileSize();
                this.beginResponse();
                this.output.writeLong(maxSize);
                break;
            }
            case 30: {
                long pageid = this.input.readLong();
                long maxSize = this.input.readLong();
                FileLengthSource file = this.session.getFile(pageid);
                file.setMaxFileSize(maxSize);
                this.beginResponse();
                break;
            }
            case 31: {
                AbstractSegment segment = this.readSegment();
                String path = this.input.readBoolean()?this.input.readUTF():null;
                long maxSize = this.input.readLong();
                FileLengthSource file = segment.createFile(path, maxSize);
                long pageid = file.getLength();
                this.beginResponse();
                this.output.writeLong(pageid);
                break;
            }
            case 32: {
                AbstractSegment segment = this.readSegment();
                FileLengthSource file = segment.fetchDefaultFile();
                long pageid = file.getLength();
                this.beginResponse();
                this.output.writeLong(pageid);
                break;
            }
            case 33: {
                AbstractSegment segment = this.readSegment();
                ArrayList files = new ArrayList();
                Iterator itr = segment.getFiles();

                while(itr.hasNext()) {
                    FileLengthSource file = (FileLengthSource)itr.next();
                    long id = file.getLength();
                    files.add(Autobox.valueOf(id));
                }

                int num = files.size();
                this.beginResponse();
                this.output.writeInt(num);

                for(int i = 0; i < num; ++i) {
                    this.output.writeLong(((Long)files.get(i)).longValue());
                }
                break;
            }
            case 34: {
                AbstractSegment segment = this.readSegment();
                segment.delete();
                this.beginResponse();
                break;
            }
            case 35: {
                AbstractSegment segment = this.readSegment();
                String id = segment.getId();
                this.beginResponse();
                this.output.writeUTF(id);
                break;
            }
            case 36: {
                long pageid = this.input.readLong();
                FileLengthSource file = this.session.getFile(pageid);
                long curSize = file.getCurrentFileSize();
                this.beginResponse();
                this.output.writeLong(curSize);
                break;
            }
            case 37: {
                boolean keepLogFiles = this.session.getDatabaseManager().getKeepLogFiles();
                this.beginResponse();
                this.output.writeBoolean(keepLogFiles);
                break;
            }
            case 38: {
                boolean keepLogFiles = this.input.readBoolean();
                this.session.getDatabaseManager().setKeepLogFiles(keepLogFiles);
                this.beginResponse();
                break;
            }
            case 39: {
                int id = this.listener.nextBackupId();
                this.beginResponse();
                this.output.writeInt(id);
                break;
            }
            case 40: {
                int id = this.input.readInt();
                int options = this.input.readInt();
                Socket backupSocket = this.listener.takeBackupSocket(id);
                WritableByteChannel channel = null;

                try {
                    channel = backupSocket.getChannel();
                    if(channel == null) {
                        OutputStream stream = backupSocket.getOutputStream();
                        channel = Channels.newChannel(stream);
                    }

                    this.session.getDatabaseManager().backup(channel, options);
                } finally {
                    backupSocket.close();
                }

                this.beginResponse();
                break;
            }
            case 41: {
                int gtridLen = this.input.readUnsignedByte();
                final byte[] gtrid = new byte[gtridLen];
                this.input.readFully(gtrid);
                int bqualLen = this.input.readUnsignedByte();
                final byte[] bqual = new byte[bqualLen];
                this.input.readFully(bqual);
                Xid xid = new Xid() {
                    public int getFormatId() {
                        return 0;
                    }

                    public byte[] getGlobalTransactionId() {
                        return gtrid;
                    }

                    public byte[] getBranchQualifier() {
                        return bqual;
                    }
                };
                int status = this.session.prepare(xid);
                this.beginResponse();
                this.output.writeInt(status);
                break;
            }
            case 42: {
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // always use '\n' as line separator, independent of the server platform
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(bos, "UTF-8")) {
                    public void println() {
                        this.print('\n');
                    }
                };
                this.server.printStatus(pw);
                this.beginResponse();
                this.output.writeInt(bos.size());
                bos.writeTo(this.output);
                break;
            }
            case 43: {
                String version = this.server.getMasterHost();
                this.beginResponse();
                this.output.writeUTF(version);
                break;
            }
            case 44: {
                boolean enabled = this.server.usesJavaAuthentication();
                this.beginResponse();
                this.output.writeBoolean(enabled);
                break;
            }
            case 45: {
                String databaseName = this.input.readBoolean()?this.input.readUTF():null;
                String userName = this.session.authenticateWithCallbacks(databaseName, this.new JaasCallbackHandler());
                this.beginResponse();
                this.output.writeBoolean(true);
                this.output.writeUTF(userName);
                this.output.writeLong(this.session.getDatabasePage());
                int userId = this.session.getUserId();
                this.output.writeInt(userId);
                if(userId != 0) {
                    int[] groupIds = this.session.getGroupIds();
                    this.output.writeInt(groupIds.length);

                    for(int i = 0; i < groupIds.length; ++i) {
                        this.output.writeInt(groupIds[i]);
                    }
                }
                break;
            }
            case 46: {
                AbstractSegment segment = this.readSegment();
                long freeSpace = segment.getFreeSpace();
                this.beginResponse();
                this.output.writeLong(freeSpace);
                break;
            }
            case 47: {
                long dbPage = this.input.readLong();
                DatabaseNode dbRef = this.session.getDatabase(dbPage);
                this.session.checkDatabase((MinetraDatabaseIf)dbRef);
                this.beginResponse();
                break;
            }
            case 48: {
                long dbpage = this.input.readLong();
                String id = this.input.readUTF();
                String path = this.input.readBoolean()?this.input.readUTF():null;
                long maxSize = this.input.readLong();
                DatabaseNode dbref = this.session.getDatabase(dbpage);
                this.session.createTemporarySegment(dbref, id, path, maxSize);
                this.beginResponse();
                break;
            }
            case 49: {
                SocketAddress address = (SocketAddress)this.readObject();
                boolean result = this.server.isListeningOn(address);
                this.beginResponse();
                this.output.writeBoolean(result);
                break;
            }
            case 50: {
                int numFiles = this.server.getPort();
                this.beginResponse();
                this.output.writeInt(numFiles);
                break;
            }
            case 51: {
                int numFiles = this.input.readInt();
                this.server.setPort(numFiles);
                this.beginResponse();
                break;
            }
            case 52: {
                boolean register = this.input.readBoolean();
                String id = this.input.readUTF();
                if(register) {
                    this.session.getDatabaseManager().registerReplicator(id);
                } else {
                    this.session.getDatabaseManager().unregisterReplicator(id);
                }

                this.beginResponse();
                break;
            }
            case 53: {
                Iterator replicators = this.session.getDatabaseManager().getReplicators();
                this.beginResponse();

                boolean next;
                do {
                    next = replicators.hasNext();
                    this.output.writeBoolean(next);
                    if(next) {
                        this.output.writeUTF((String)replicators.next());
                    }
                } while(next);
                break;
            }
            case 54: {
                int n = this.input.readInt();
                String[] slaveNames = new String[n];

                for(int i = 0; i < n; ++i) {
                    slaveNames[i] = this.input.readUTF();
                }

                this.shutdownRequested = true;
                this.session.getDatabaseManager().shutdown(slaveNames);
                this.beginResponse();
                break;
            }
            case 55: {
                SocketAddress address = (SocketAddress)this.readObject();
                this.server.closeListener(address);
                this.beginResponse();
                break;
            }
            case 56:
                this.session.terminate();
                this.beginResponse();
                break;
            case 57: {
                Iterator connections = this.server.getAddresses().iterator();
                this.beginResponse();

                boolean next;
                do {
                    next = connections.hasNext();
                    this.output.writeBoolean(next);
                    if(next) {
                        this.writeObject(connections.next());
                    }
                } while(next);
                break;
            }
            case 58: {
                MinetraSessionIf.TimeStamp timeStamp = this.session.getUpdateTimeStamp();
                long lsn = ((AbstractSession.TimeStampImpl)timeStamp).getLsn();
                this.beginResponse();
                this.output.writeLong(lsn);
                break;
            }
            case 59: {
                long lsn = this.input.readLong();
                MinetraSessionIf.TimeStamp timeStamp = new AbstractSession.TimeStampImpl(lsn);
                this.session.waitForTimeStamp(timeStamp);
                this.beginResponse();
                break;
            }
            case 60: {
                boolean suspend = this.input.readBoolean();
                int options = this.input.readInt();
                if(suspend) {
                    this.session.getDatabaseManager().suspendDiskWrites(options);
                } else {
                    this.session.getDatabaseManager().resumeDiskWrites();
                }

                this.beginResponse();
                break;
            }
            case 61: {
                AbstractSegment segment = this.readSegment();
                int valuesize = this.input.readInt();
                int options = this.input.readInt();
                long result = this.session.createIndex(segment, valuesize, options);
                this.beginResponse();
                this.output.writeLong(result);
                break;
            }
            case 62: {
                long rootpage = this.input.readLong();
                int len = this.input.readInt();
                byte[] searchKey = new byte[len];
                this.input.readFully(searchKey);
                boolean result = this.session.getTree(rootpage).containsKey(searchKey);
                this.beginResponse();
                this.output.writeBoolean(result);
                break;
            }
            case 63: {
                long rootpage = this.input.readLong();
                int len = this.input.readInt();
                byte[] searchKey = new byte[len];
                this.input.readFully(searchKey);
                boolean result = this.session.getTree(rootpage).removeKey(searchKey);
                this.beginResponse();
                this.output.writeBoolean(result);
                break;
            }
            case 66: {
                long rootpage = this.input.readLong();
                int len = this.input.readInt();
                byte[] key = new byte[len];
                this.input.readFully(key);
                int lockType = this.input.readInt();
                KeyValueCursor cursor = this.session.getTree(rootpage).openValueCursor(key, lockType);
                this.beginResponse();
                cursor.writeNext(this.output);
                break;
            }
            case 67: {
                long rootpage = this.input.readLong();
                this.session.getTree(rootpage).flush();
                this.beginResponse();
                break;
            }
            case 68: {
                KeyIterator itr = KeyIterator.read(this.session, this.input);
                itr.seek();
                this.beginResponse();
                itr.writeFields(this.output);
                break;
            }
            case 69: {
                KeyValueCursor cursor = KeyValueCursor.read(this.session, this.input);
                int lockType = this.input.readInt();
                cursor.loadNext(lockType);
                this.beginResponse();
                cursor.writeNext(this.output);
                break;
            }
            case 70: {
                Map stats = this.server.getStatistics();
                this.beginResponse();
                this.output.writeInt(stats.size());
                Iterator itr = stats.keySet().iterator();

                while(itr.hasNext()) {
                    this.output.writeUTF((String)itr.next());
                }
                break;
            }
            case 71: {
                String key = this.input.readUTF();
                long value = ((Number)this.server.getStatistics().get(key)).longValue();
                this.beginResponse();
                this.output.writeLong(value);
                break;
            }
            case 72: {
                String key = this.input.readUTF();
                long value = this.input.readLong();
                long previous = ((Number)this.server.getStatistics().put(key, new Long(value))).longValue();
                this.beginResponse();
                this.output.writeLong(previous);
                break;
            }
            case 73: {
                AbstractSegment segment = this.readSegment();
                boolean temporary = segment.isTemporary();
                this.beginResponse();
                this.output.writeBoolean(temporary);
                break;
            }
            case 74: {
                long rootpage = this.input.readLong();
                int startLen = this.input.readInt();
                // a length of -1 means no start key
                byte[] startKey = null;
                if(startLen != -1) {
                    startKey = new byte[startLen];
                    this.input.readFully(startKey);
                }

                boolean startPrefix = this.input.readBoolean();
                boolean startExclusive = this.input.readBoolean();
                boolean descending = this.input.readBoolean();
                KeyIterator itr = this.session.getTree(rootpage).openScan(startKey, null, startPrefix, false, startExclusive, false, descending);
                this.beginResponse();
                itr.writeFields(this.output);
                break;
            }
            default:
                throw new MinetraException(100, new StringBuffer().append("Unexpected request type ").append(type).toString());
        }

    }

    static {
        log = Logger.getLogger(ClassLiteral.getClass("minetra/RemoteRequestHandler").getName());
    }

    // Forwards JAAS callbacks to the remote client and copies the answers back into the callbacks.
    private class JaasCallbackHandler implements CallbackHandler {

        private JaasCallbackHandler() {
        }

        private void copyFields(Object src, Object dst) throws IllegalAccessException {
            for(Class c = dst.getClass(); c != null; c = c.getSuperclass()) {
                Field[] fields = c.getDeclaredFields();
                AccessibleObject.setAccessible(fields, true);

                for(int i = 0; i < fields.length; ++i) {
                    Field field = fields[i];
                    int modifiers = field.getModifiers();
                    if(!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                        field.set(dst, field.get(src));
                    }
                }
            }

        }

        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            RemoteRequestHandler.this.beginResponse();
            RemoteRequestHandler.this.output.writeBoolean(false);
            RemoteRequestHandler.this.writeObject(callbacks);
            RemoteRequestHandler.this.output.flush();
            RemoteRequestHandler.this.responding = false;
            if(RemoteRequestHandler.this.input.readBoolean()) {
                Callback[] newCallbacks = (Callback[])RemoteRequestHandler.this.readObject();

                for(int i = 0; i < callbacks.length; ++i) {
                    if(callbacks[i] != null) {
                        try {
                            this.copyFields(newCallbacks[i], callbacks[i]);
                        } catch (IllegalAccessException iae) {
                            UnsupportedCallbackException uce = new UnsupportedCallbackException(callbacks[i]);
                            uce.initCause(iae);
                            throw uce;
                        }
                    }
                }

            } else {
                UnsupportedCallbackException uce = (UnsupportedCallbackException)RemoteRequestHandler.this.readObject();
                throw uce;
            }
        }
    }
}
