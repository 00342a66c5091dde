/*
 * Implements a client session that forwards every storage, transaction, administration and index
 * operation to a database server over one socket. Each call writes a request byte and its
 * arguments into the buffered output, then readResponse flushes them and reads a status byte,
 * after which the caller reads exactly the reply fields for that request. Requests and replies
 * share one stream, so calls must run one at a time and each must consume its whole reply. An
 * IOException calls markBroken, which closes the socket and rolls back an open transaction.
 * Methods that use sendCommand or the paired retry pattern later reconnect, restoring read-only
 * mode, wait option and login.
 */
package minetra;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;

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
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.transaction.xa.Xid;

/**
 * An implementation of MinetraSessionIf
 * that connects to a remote server
 * through a socket.
 */
public final class RemoteSession extends AbstractSession
{
	/**
	 * Creates sockets, supplies the page size and keeps registered addresses; closeConnection sets
	 * it to null.
	 */
	private SocketClientSession server;
	/**
	 * The socket and both streams are replaced on every reconnect; every caller must read exactly
	 * the fields the server sends for its request, or the next reply is misread.
	 */
	private Socket socket;
	private DataInputStream input;
	private DataOutputStream output;
	/**
	 * Set by markBroken after an I/O failure and cleared by reconnect; sendCommand and the retry
	 * wrappers reconnect first when it is set, and finishTransaction skips the rollback request
	 * while it is set.
	 */
	private boolean broken;
	/**
	 * Last read-only mode reported by the server or read in the constructor; reconnect applies it
	 * again to the new server session.
	 */
	private boolean readOnly;
	// WAIT, as a new session on the server has it, so a reconnect keeps it.
	private int waitOption = -1;
	/**
	 * Recorded only after a successful session login or callback authentication; reconnect logs in
	 * again with these and an empty, prechecked password.
	 */
	private String userName;
	private String databaseName;

	/**
	 * Creates a Remote Session for a specified server.
	 */
	public RemoteSession(SocketClientSession srv, String name) throws IOException
	{
		super(name);
		server = srv;
		// connectSocket sends getSessionName, so the name must already be set by super.
		connectSocket();
		// initialize read-only mode
		// for the case we get disconnected later on
		readOnly = getReadOnlyMode();
	}

	/**
	 * Opens a socket and writes a fixed handshake (a byte, the session name, a byte and an int).
	 * It then reads the status and a read-only flag. The output buffer is sized to the socket's
	 * send buffer.
	 */
	private void connectSocket() throws IOException
	{
		socket = server.createSocket();
		output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), socket.getSendBufferSize()));
		output.writeByte(1);
		output.writeUTF(getSessionName());
		output.writeByte(0);
		output.writeInt(1);
		output.flush();
		input = new DataInputStream(new BufferedInputStream(socket.getInputStream(), socket.getReceiveBufferSize()));
		readResponse();
		// Only the superclass flag takes the server's value here, not readOnly, so reconnect can
		// still restore the mode the session had before.
		boolean readonly = input.readBoolean();
		setReadOnlyFlag(readonly);
	}

	public PageStore getServer()
	{
		return server;
	}

	/**
	 * Closes the old socket and runs a fresh handshake, which opens a new server session. The
	 * session's settings and login are then replayed onto it in order.
	 */
	private void reconnect() throws IOException
	{
		socket.close();
		connectSocket();
		// reconnect may reset the read-only mode; reset it
		broken = false;
		setReadOnlyMode(readOnly);
		setWaitOption(waitOption);
		// a new session has been opened; log in again if we were connected
		if (isConnected())
		{
			// Prechecked mode makes authenticate skip reading a user context, so the context set
			// by the first login stays in place.
			authenticate(userName, "", databaseName, true, true);
		}
	}

	/**
	 * Used for requests that are just the code byte. It reconnects first when broken, and on an
	 * IOException reconnects and sends once more. A second failure goes to the caller, whose catch
	 * calls markBroken. On return the reply fields are ready on input.
	 */
	private void sendCommand(byte request) throws IOException
	{
		if (broken)
		{
			reconnect();
		}

		try
		{
			output.writeByte(request);
			readResponse();
		}
		catch (IOException e)
		{
			// Reconnect and try again. If it fails again, give up and pass on the exception.
			reconnect();
			output.writeByte(request);
			readResponse();
		}
	}

	/**
	 * Closes the socket and ignores errors there, so the next reconnecting method starts from a
	 * clean connection.
	 */
	private void markBroken()
	{
		// Set the broken flag for next command.
		// If in transaction, clean up, so that the transaction is effectively ended.
		try
		{
			socket.close();
		}
		catch (IOException ioe1)
		{
		}
		// Captures the flag before it is set, so a markBroken reached again from inside the
		// rollback below sees true and only closes the socket.
		boolean rollingBack = broken;
		broken = true;
		// The rollback's lock downgrade reads pages: a read that fails there does not roll back again.
		if (isOpen() && !rollingBack)
		{
			rollback(); // mark broken first, so that rollback cannot throw another IOException again!
		}
	}

	/**
	 * Reads a length-prefixed Java-serialized object. It reads the frame into a byte array so
	 * deserialization cannot consume bytes of the next reply. A negative length fails at the array
	 * allocation. A missing class is rethrown as an IOException with its cause, so callers treat
	 * it as a broken connection.
	 */
	private Object readObject() throws IOException
	{
		int size = input.readInt();
		byte data[] = new byte[size];
		input.readFully(data);
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ObjectInputStream ois = new ObjectInputStream(bis);
		try
		{
			return ois.readObject();
		}
		catch (ClassNotFoundException cnfe)
		{
			IOException ioe = new IOException();
			ioe.initCause(cnfe);
			throw ioe;
		}
	}

	/**
	 * Serializes into memory first because the length must precede the bytes. Closing oos flushes
	 * its buffered data into bos before bos.size() is read. The output is not flushed here;
	 * readResponse does that.
	 */
	private void writeObject(Object object) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(object);
		oos.close();
		output.writeInt(bos.size());
		bos.writeTo(output);
	}

	/**
	 * Flushes the buffered request, which is how requests reach the server, then reads one
	 * unsigned status byte. Any status other than the two handled ones becomes an IOException,
	 * which callers turn into markBroken.
	 */
	private void readResponse() throws IOException
	{
		output.flush();
		int status = input.readUnsignedByte();
		switch (status)
		{
			case 0:
				// return and OK status
				return;
			// The server sends the exception it raised, serialized with a length prefix. An
			// interrupted exception calls abortInterrupted(false) instead of being rethrown here.
			case 1:
				// return an exception
				RuntimeException rte = (RuntimeException) readObject();
				if (rte instanceof MinetraInterruptedException)
				{
					abortInterrupted(false);
					break;
				}
				// The server's frames are put ahead of this thread's frames. For example, 3 server
				// frames and 5 client frames give a trace of 8, server frames first, so the trace
				// shows both sides.
				StackTraceElement[] top = rte.getStackTrace();
				StackTraceElement[] bottom = new Throwable().getStackTrace();
				StackTraceElement[] total = new StackTraceElement[top.length + bottom.length];
				System.arraycopy(top, 0, total, 0, top.length);
				System.arraycopy(bottom, 0, total, top.length, bottom.length);
				rte.setStackTrace(total);
				throw rte;
		}
		throw new IOException("Invalid status code " + status);
	}

	public void shutdown()
	{
		try
		{
			sendCommand((byte) 56);
		}
		catch (IOException e)
		{
			// The same pattern ends every public method: the failure marks the session broken and
			// is rethrown unchecked with the I/O error code.
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public int getConnectionId()
	{
		try
		{
			// Since sendCommand may reconnect, the id read here belongs to whichever connection
			// answered.
			sendCommand((byte) 1);
			return input.readInt();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	/**
	 * Writes the request, then two booleans, the user, the password, and a presence flag followed
	 * by the database name. Only a full session login (authSession and not prechecked) gets a user
	 * context back. The context is a database page, a user id and, for a non-zero id, a group
	 * count and that many group ids. For example, user 7 in two groups reads a long, 7, 2 and two
	 * ints. User id 0 leaves groupIds null.
	 */
	private void authenticate(String userName, String password, String databaseName, boolean authSession, boolean prechecked) throws IOException
	{
		output.writeByte(6);
		output.writeBoolean(authSession);
		output.writeBoolean(prechecked);
		output.writeUTF(userName);
		output.writeUTF(password);
		output.writeBoolean(databaseName != null);
		if (databaseName != null)
		{
			output.writeUTF(databaseName);
		}
		readResponse();
		if (authSession && !prechecked)
		{
			long databasePage = input.readLong();
			int userId = input.readInt();
			int groupIds[] = null;
			if (userId != 0)
			{
				int groups = input.readInt();
				groupIds = new int[groups];
				for (int i = 0; i < groups; i++)
				{
					groupIds[i] = input.readInt();
				}
			}
			setUserContext(databasePage, userId, groupIds);
		}
	}

	/**
	 * Retries once after a reconnect. The password is never stored, and the user and database are
	 * recorded only for session logins that succeed. A failed attempt leaves the earlier values
	 * for reconnect.
	 */
	public void login(String userName, String password, String databaseName, boolean authSession, boolean prechecked)
	{
		try
		{
			if (broken)
			{
				reconnect();
			}
			try
			{
				authenticate(userName, password, databaseName, authSession, prechecked);
			}
			catch (IOException ioe)
			{
				reconnect();
				authenticate(userName, password, databaseName, authSession, prechecked);
			}
			// if successful, remember user name for reconnect
			if (authSession)
			{
				this.userName = userName;
				this.databaseName = databaseName;
			}
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	/**
	 * Like most request methods below, this writes directly and never reconnects. After markBroken
	 * the socket is closed, so the request fails at the flush in readResponse and the session
	 * stays broken until a reconnecting method runs.
	 */
	public long allocatePage(long ownerId)
	{
		try
		{
			output.writeByte(7);
			output.writeLong(ownerId);
			readResponse();
			return input.readLong();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public long allocateSegmentPage(AbstractSegment segmentRef, boolean temporaryPage)
	{
		try
		{
			output.writeByte(8);
			// The segment writes its own identity into the request stream.
			segmentRef.write(output);
			output.writeBoolean(temporaryPage);
			readResponse();
			return input.readLong();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void freePage(long id)
	{
		try
		{
			output.writeByte(9);
			output.writeLong(id);
			readResponse();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	/**
	 * If the page is not cached, the server sends the full page. A cached page is sent with its
	 * LSN, and the server answers with an up-to-date flag. On true, the cached page is returned
	 * with no data transfer. Otherwise the page bytes follow. For example, a cached LSN of 500
	 * against a newer server copy gets false and then the fresh data.
	 */
	public Page lockPage(long pageid, int lockType)
	{
		try
		{
			Page page = getPageCache().lookupPage(pageid);
			if (page == null)
			{
				output.writeByte(11);
				output.writeLong(pageid);
				output.writeInt(lockType);
				readResponse();
			}
			else
			{
				long lsn = page.getLsn();
				output.writeByte(12);
				output.writeLong(pageid);
				output.writeInt(lockType);
				output.writeLong(lsn);
				readResponse();
				boolean uptodate = input.readBoolean();
				if (uptodate)
				{
					return page;
				}
			}
			byte data[];
			try
			{
				page = getPageCache().newPage(pageid, (PageHandle) null);
				data = page.getData();
			}
			catch (Error error)
			{
				// To keep the connection in a good state, we need to read the data from the server.
				// Therefore, on error: read all the data the server wants to send, then rethrow the error.
				try
				{
					int count = server.getPageSize();
					for (int i = 0; i < count; i++)
					{
						input.readByte();
					}
				}
				catch (Throwable ignored)
				{
				}
				throw error;
			}
			// Reads exactly data.length bytes into the newly created page.
			input.readFully(data);
			long reclsn = page.getLsn();
			// Only cache the page if it carries a log sequence number.
			if (reclsn != 0l)
			{
				// Pages whose LSN is zero are returned but not cached, so the next lockPage
				// fetches them in full again.
				getPageCache().putPage(pageid, page);
			}
			return page;
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public boolean addLock(long ownerId, int lockType)
	{
		try
		{
			output.writeByte(13);
			output.writeLong(ownerId);
			output.writeInt(lockType);
			readResponse();
			// The server answers with a boolean for whether the lock was added.
			return input.readBoolean();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void updatePage(Page pageImpl, boolean updated)
	{
		try
		{
			// Registers the page with the cache, then stamps its id into the data, so the bytes
			// sent below already carry the stamp.
			getPageCache().registerPage(this, pageImpl);
			Page.stamp(pageImpl.getData(), pageImpl.getPageId());
			long pageid = pageImpl.getPageId();
			byte[] data = pageImpl.getData();
			output.writeByte(14);
			output.writeLong(pageid);
			output.writeBoolean(updated);
			// The whole data array follows the id and flag with no length prefix.
			output.write(data);
			readResponse();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	/**
	 * Built locally; no request is sent until the segment is used.
	 */
	public AbstractSegment getSegment(long pageid)
	{
		return new NodeReference(this, pageid);
	}

	public AbstractSegment getSegment(DatabaseNode database, String id, boolean useDefault)
	{
		return new SegmentId(this, database, id, useDefault);
	}

	public FileLengthSource getFile(long pageid)
	{
		return new RemoteSegmentFile(this, pageid);
	}

	public DatabaseNode fetchDatabaseOfPage(long pageid)
	{
		try
		{
			output.writeByte(10);
			output.writeLong(pageid);
			readResponse();
			long dbPage = input.readLong();
			// The server answers with the database's page id, which getDatabase maps to a node.
			return getDatabase(dbPage);
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	// A superuser's session has no database of its own: the server names that of the page's segment.
	public DatabaseNode getDatabaseOfPage(long pageid)
	{
		DatabaseNode database = getDatabaseRef();
		// A session bound to a database answers locally and sends no request.
		return database != null ? database : fetchDatabaseOfPage(pageid);
	}

	/**
	 * Reads every segment name before returning the iterator, since the stream must be fully
	 * consumed before any other request. The iterator then only builds SegmentId objects from the
	 * names.
	 */
	public Iterator<Segment> getSegments(final DatabaseNode database)
	{
		try
		{
			long dbpage = database.getPageId();
			output.writeByte(16);
			output.writeLong(dbpage);
			readResponse();
			final int num = input.readInt();
			final String names[] = new String[num];
			for (int i = 0; i < num; i++)
			{
				names[i] = input.readUTF();
			}
			return new Iterator<Segment>()
			{
				private int position = 0;

				public boolean hasNext()
				{
					return position < num;
				}

				public Segment nextSegment()
				{
					// Once all names have been returned, further calls throw
					// NoSuchElementException, as Iterator requires.
					if (position == num)
					{
						throw new NoSuchElementException();
					}
					String name = names[position++];
					return new SegmentId(RemoteSession.this, database, name, false);
				}

				public void remove()
				{
					throw new UnsupportedOperationException();
				}

				public Segment next()
				{
					return nextSegment();
				}
			};
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void startTransaction()
	{
		try
		{
			sendCommand((byte) 2);
			// The server returns the new transaction's id, which is kept locally.
			long transId = input.readLong();
			setTransactionId(transId);
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	/**
	 * One round trip commits and starts the next transaction; the id read back is that of the new
	 * transaction.
	 */
	public void commitAndRestart(boolean downgradeLocks, int commitOption)
	{
		try
		{
			output.writeByte(3);
			output.writeBoolean(downgradeLocks);
			output.writeInt(commitOption);
			readResponse();
			long transId = input.readLong();
			setTransactionId(transId);
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	// Ends a transaction without starting a new one.
	public void finishTransaction(boolean commit, int commitOption)
	{
		try
		{
			// A commit is sent even when broken, so it fails and the catch runs before the
			// transaction id is cleared.
			if (commit)
			{
				output.writeByte(4);
				output.writeInt(commitOption);
				readResponse();
			}
			else if (!broken)
			{
				output.writeByte(5);
				readResponse();
			}
			// else: do not send a rollback for a broken connection,
			// because the call would throw a 2006 IOException.
			// Setting the transid to 0 indicates that we're not in a transaction anymore!
			setTransactionId(0l);
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void close()
	{
		terminate();
	}

	public void login(String userName, String password, String databaseName, boolean prechecked)
	{
		// Always a session login.
		login(userName, password, databaseName, true, prechecked);
	}

	/**
	 * Runs a challenge loop. Each round reads a status and a done flag. While not done, the server
	 * sends a serialized Callback array for the handler to fill. The reply is true plus the filled
	 * callbacks, or false plus the UnsupportedCallbackException. After done come the user name,
	 * database page, user id and groups, read as in authenticate. This method does not reconnect
	 * or retry.
	 */
	public String authenticateWithCallbacks(String databaseName, CallbackHandler callbackHandler)
	{
		try
		{
			output.writeByte(45);
			output.writeBoolean(databaseName != null);
			if (databaseName != null)
			{
				output.writeUTF(databaseName);
			}
			while (true)
			{
				readResponse();
				boolean done = input.readBoolean();
				if (done)
				{
					break;
				}
				Callback[] callbacks = (Callback[]) readObject();
				try
				{
					callbackHandler.handle(callbacks);
					output.writeBoolean(true);
					writeObject(callbacks);
				}
				catch (UnsupportedCallbackException uce)
				{
					output.writeBoolean(false);
					writeObject(uce);
				}
			}

			String userName = input.readUTF();
			long databasePage = input.readLong();
			int userId = input.readInt();
			int groupIds[] = null;
			if (userId != 0)
			{
				int groups = input.readInt();
				groupIds = new int[groups];
				for (int i = 0; i < groups; i++)
				{
					groupIds[i] = input.readInt();
				}
			}
			// If we get here, we are succesfully logged in!
			this.userName = userName;
			this.databaseName = databaseName;
			setUserContext(databasePage, userId, groupIds);
			return userName;
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void onIdle()
	{
		// Do nothing. An idle remote session does not consume resources on the client.
	}

	/**
	 * Path is optional behind a presence flag. The returned SegmentId is built from the given id,
	 * not from a reply field.
	 */
	public AbstractSegment createSegment(DatabaseNode database, String id, String path, long maxSize)
	{
		try
		{
			output.writeByte(17);
			output.writeLong(database.getPageId());
			output.writeUTF(id);
			output.writeBoolean(path != null);
			if (path != null)
			{
				output.writeUTF(path);
			}
			output.writeLong(maxSize);
			readResponse();
			return new SegmentId(this, database, id, false);
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public AbstractSegment createTemporarySegment(DatabaseNode database, String id, String path, long maxSize)
	{
		try
		{
			// Same wire format as createSegment under a different request code.
			output.writeByte(48);
			output.writeLong(database.getPageId());
			output.writeUTF(id);
			output.writeBoolean(path != null);
			if (path != null)
			{
				output.writeUTF(path);
			}
			output.writeLong(maxSize);
			readResponse();
			return new SegmentId(this, database, id, false);
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public final AbstractFederation getDatabaseManager()
	{
		// Each call returns a new admin object after checking the session is connected.
		checkConnected();
		return new DatabaseAdmin(this);
	}

	public int getWaitOption()
	{
		try
		{
			// Reads the server's value, not the cached waitOption field.
			sendCommand((byte) 18);
			return input.readInt();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	private void setWaitOptionRemote(int option) throws IOException
	{
		output.writeByte(19);
		output.writeInt(option);
		readResponse();
		// The cached value changes only after the server accepts it, so reconnect restores the
		// last accepted option.
		waitOption = option;
	}

	public void setWaitOption(int option)
	{
		checkNotTerminated();
		try
		{
			// Inside an open transaction it sends once without reconnecting. Outside one it
			// reconnects when broken and retries once.
			if (isOpen())
			{
				setWaitOptionRemote(option);
			}
			else
			{
				if (broken)
				{
					reconnect();
				}
				try
				{
					setWaitOptionRemote(option);
				}
				catch (IOException ioe)
				{
					reconnect();
					setWaitOptionRemote(option);
				}
			}
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	private boolean setReadOnlyRemote(boolean mode) throws IOException
	{
		output.writeByte(15);
		output.writeBoolean(mode);
		readResponse();
		// The server returns the mode it actually applied, which is stored and returned in place
		// of the requested one.
		boolean actual = input.readBoolean();
		readOnly = actual;
		return actual;
	}

	// The server's session takes the mode too, so a read-only one reads its snapshot there.
	public void setReadOnlyMode(boolean mode)
	{
		// The superclass takes the requested mode first, then its flag is overwritten with the
		// mode the server reports.
		super.setReadOnlyMode(mode);
		setReadOnlyFlag(setServerReadOnlyMode(mode));
	}

	/**
	 * Reconnects first when broken and retries once after a failure. reconnect calls it with
	 * broken already cleared, so no nested reconnect starts.
	 */
	public boolean setServerReadOnlyMode(boolean mode)
	{
		try
		{
			if (broken)
			{
				reconnect();
			}
			try
			{
				return setReadOnlyRemote(mode);
			}
			catch (IOException ioe)
			{
				reconnect();
				return setReadOnlyRemote(mode);
			}
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void registerLocalAddress()
	{
		// The local end of this session's socket is added to the server object, not sent over the
		// connection.
		SocketAddress address = socket.getLocalSocketAddress();
		server.addAddress(address);
	}

	// The server interrupts its thread for this session, told through the control session.
	public void interrupt()
	{
		// Only joined sessions register their address.
		if (isJoined())
		{
			registerLocalAddress();
		}
	}

	private void sendSocketAddress(SocketAddress address) throws IOException
	{
		output.writeByte(55);
		// The address goes as a length-prefixed serialized object.
		writeObject(address);
		readResponse();
	}

	public void registerAddress(SocketAddress address)
	{
		try
		{
			if (broken)
			{
				reconnect();
			}
			try
			{
				sendSocketAddress(address);
			}
			catch (IOException ioe)
			{
				reconnect();
				sendSocketAddress(address);
			}
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public MinetraSessionIf.TimeStamp getUpdateTimeStamp()
	{
		try
		{
			sendCommand((byte) 58);
			long lsn = input.readLong();
			// The server's LSN is wrapped as a time stamp for later waitForTimeStamp calls.
			return new TimeStampImpl(lsn);
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	private void waitForLsn(long lsn) throws IOException
	{
		output.writeByte(59);
		output.writeLong(lsn);
		readResponse();
	}

	public void waitForTimeStamp(MinetraSessionIf.TimeStamp timeStamp)
	{
		// Only time stamps made by getUpdateTimeStamp are accepted; any other implementation fails
		// this cast.
		TimeStampImpl ts = (TimeStampImpl) timeStamp;
		long lsn = ts.getLsn();
		try
		{
			if (broken)
			{
				reconnect();
			}
			try
			{
				// Returns only when the server replies, with the same reconnect and single retry
				// as the other wrappers.
				waitForLsn(lsn);
			}
			catch (IOException ioe)
			{
				reconnect();
				waitForLsn(lsn);
			}
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public DatabaseNode createDatabase(String databaseName, String dbaPassword, String path, long maxSize)
	{
		try
		{
			output.writeByte(20);
			output.writeUTF(databaseName);
			output.writeUTF(dbaPassword);
			output.writeBoolean(path != null);
			if (path != null)
			{
				output.writeUTF(path);
			}
			output.writeLong(maxSize);
			readResponse();
			long dbpage = input.readLong();
			// The new database's page id from the reply is mapped to a node.
			return getDatabase(dbpage);
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void deleteDatabase(String databaseName)
	{
		try
		{
			output.writeByte(21);
			output.writeUTF(databaseName);
			readResponse();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public Iterator<String> listDatabases()
	{
		try
		{
			sendCommand((byte) 22);
			// Reads all names eagerly. The returned iterator comes from a fixed-size list, so its
			// remove throws UnsupportedOperationException.
			int num = input.readInt();
			String[] names = new String[num];
			for (int i = 0; i < num; i++)
			{
				String name = input.readUTF();
				names[i] = name;
			}
			return Arrays.asList(names).iterator();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public String getKey()
	{
		try
		{
			output.writeByte(23);
			readResponse();
			// A false presence flag means no key, returned as null.
			String key = input.readBoolean() ? input.readUTF() : null;
			return key;
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(2006, e);
		}
	}

	public boolean existsDatabase(String name)
	{
		try
		{
			output.writeByte(24);
			output.writeUTF(name);
			readResponse();
			return input.readBoolean();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void changePassword(String newPassword)
	{
		try
		{
			output.writeByte(25);
			output.writeUTF(newPassword);
			readResponse();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void setKey(String key)
	{
		try
		{
			output.writeByte(26);
			// writeUTF rejects a null key with a NullPointerException before anything is flushed.
			output.writeUTF(key);
			readResponse();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(2006, e);
		}
	}

	public DatabaseNode openDatabase(String name)
	{
		try
		{
			output.writeByte(27);
			output.writeUTF(name);
			readResponse();
			// Opening returns the database's page id, mapped through getDatabase.
			long dbpage = input.readLong();
			return getDatabase(dbpage);
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public String getFileName(long pageid)
	{
		try
		{
			output.writeByte(28);
			output.writeLong(pageid);
			readResponse();
			return input.readUTF();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public long getMaxSize(long pageid)
	{
		try
		{
			output.writeByte(29);
			output.writeLong(pageid);
			readResponse();
			return input.readLong();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void setMaxSize(long pageid, long maxSize)
	{
		try
		{
			output.writeByte(30);
			output.writeLong(pageid);
			output.writeLong(maxSize);
			readResponse();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public FileLengthSource createFile(AbstractSegment segment, String path, long maxSize)
	{
		try
		{
			// The reply carries the new file's page id, which RemoteSegmentFile wraps.
			output.writeByte(31);
			segment.write(output);
			output.writeBoolean(path != null);
			if (path != null)
			{
				output.writeUTF(path);
			}
			output.writeLong(maxSize);
			readResponse();
			long pageid = input.readLong();
			return new RemoteSegmentFile(this, pageid);
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public FileLengthSource createDefaultFile(AbstractSegment segment)
	{
		try
		{
			// The server picks the file's path and size itself; only the segment is sent.
			output.writeByte(32);
			segment.write(output);
			readResponse();
			long pageid = input.readLong();
			return new RemoteSegmentFile(this, pageid);
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public Iterator<RemoteSegmentFile> listFiles(AbstractSegment segment)
	{
		try
		{
			output.writeByte(33);
			segment.write(output);
			readResponse();
			// A count followed by that many file page ids, all read before the iterator is
			// returned.
			int num = input.readInt();
			RemoteSegmentFile[] files = new RemoteSegmentFile[num];
			for (int i = 0; i < num; i++)
			{
				long pageid = input.readLong();
				files[i] = new RemoteSegmentFile(this, pageid);
			}
			return Arrays.asList(files).iterator();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public long getSegmentSize(AbstractSegment segment)
	{
		try
		{
			output.writeByte(46);
			segment.write(output);
			readResponse();
			return input.readLong();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void dropSegment(AbstractSegment segment)
	{
		try
		{
			output.writeByte(34);
			segment.write(output);
			readResponse();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public String getSegmentId(AbstractSegment segment)
	{
		try
		{
			output.writeByte(35);
			segment.write(output);
			readResponse();
			return input.readUTF();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public boolean existsSegment(AbstractSegment segment)
	{
		try
		{
			output.writeByte(73);
			segment.write(output);
			readResponse();
			return input.readBoolean();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public long getCurrentSize(long pageid)
	{
		try
		{
			output.writeByte(36);
			output.writeLong(pageid);
			readResponse();
			return input.readLong();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public boolean isStarted()
	{
		try
		{
			output.writeByte(37);
			readResponse();
			return input.readBoolean();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void stopServer(boolean keepLogFiles)
	{
		try
		{
			output.writeByte(38);
			output.writeBoolean(keepLogFiles);
			readResponse();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	/**
	 * Fills the buffer until it is full or the input ends, then writes all of it, looping because
	 * a channel write may be partial. For example, 10000 bytes go out as 8192, then 1808 after
	 * read returns -1, and the outer loop ends.
	 */
	private static void copyChannel(ReadableByteChannel in, WritableByteChannel out) throws IOException
	{
		final int bufsize = 8192;
		ByteBuffer buf = ByteBuffer.allocateDirect(bufsize);
		int bytes;
		do
		{
			buf.clear();
			do
			{
				bytes = in.read(buf);
			}
			while (buf.hasRemaining() && bytes >= 0);
			buf.flip();
			while (buf.hasRemaining())
			{
				out.write(buf);
			}
		}
		while (bytes >= 0);
	}

	/**
	 * Uses a second socket for the data. The main connection first returns a backup id. The new
	 * socket then sends a 5-byte header, a byte and that id as an int at offset 1, and waits for
	 * one byte back. Only after that byte is the start request flushed on the main connection. The
	 * stream is copied to the end, the backup socket is closed, and the final status is read on
	 * the main connection.
	 */
	public void backup(WritableByteChannel out, int options)
	{
		try
		{
			output.writeByte(39);
			readResponse();
			int id = input.readInt();
			Socket backupSocket = server.createSocket();
			try
			{
				byte[] buf = new byte[5];
				buf[0] = 2;
				PageHandle.writeInt(buf, 1, id);
				backupSocket.getOutputStream().write(buf);
				InputStream backupStream = backupSocket.getInputStream();
				backupStream.read();
				output.writeByte(40);
				output.writeInt(id);
				output.writeInt(options);
				output.flush();
				// A socket not opened from a SocketChannel has no channel, so its stream is
				// wrapped instead.
				ReadableByteChannel channel = backupSocket.getChannel();
				if (channel == null)
				{
					channel = Channels.newChannel(backupStream);
				}
				copyChannel(channel, out);
			}
			finally
			{
				backupSocket.close();
			}
			readResponse();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	private void setReplicator(boolean register, String id)
	{
		// Checked before any bytes are written, so a rejected id leaves the request stream
		// untouched.
		Assert.paramNotNull(id, "id");
		try
		{
			output.writeByte(52);
			output.writeBoolean(register);
			output.writeUTF(id);
			readResponse();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void addReplicator(String id)
	{
		setReplicator(true, id);
	}

	public void removeReplicator(String id)
	{
		setReplicator(false, id);
	}

	public Iterator<String> getReplicatorIds()
	{
		try
		{
			sendCommand((byte) 53);
			ArrayList<String> replicators = new ArrayList<String>();
			// A list where each id is preceded by true and a false ends it.
			while (input.readBoolean())
			{
				String id = input.readUTF();
				replicators.add(id);
			}
			return replicators.iterator();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void setReplicators(String[] replicatorIds)
	{
		checkConnected();
		// Any transaction is finished before the replicator list is replaced.
		finishTransaction();
		try
		{
			output.writeByte(54);
			// A null array is sent as count 0, the same as an empty one.
			if (replicatorIds == null)
			{
				output.writeInt(0);
			}
			else
			{
				output.writeInt(replicatorIds.length);
				for (int i = 0; i < replicatorIds.length; i++)
				{
					output.writeUTF(replicatorIds[i]);
				}
			}
			readResponse();
		}
		catch (IOException ioe)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, ioe);
		}
	}

	private void sendSuspend(boolean suspend, int options) throws IOException
	{
		output.writeByte(60);
		output.writeBoolean(suspend);
		output.writeInt(options);
		readResponse();
	}

	/**
	 * Reconnects first when broken and retries once after a failure.
	 */
	private void setSuspended(boolean suspend, int options)
	{
		try
		{
			if (broken)
			{
				reconnect();
			}
			try
			{
				sendSuspend(suspend, options);
			}
			catch (IOException ioe)
			{
				reconnect();
				sendSuspend(suspend, options);
			}
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void suspend(int options)
	{
		checkConnected();
		setSuspended(true, options);
	}

	public void resume()
	{
		checkConnected();
		// Resume always sends options 0.
		setSuspended(false, 0);
	}

	public int prepare(Xid xid)
	{
		try
		{
			byte[] gtrid = xid.getGlobalTransactionId();
			byte[] bqual = xid.getBranchQualifier();
			output.writeByte(41);
			// Each XA id part is prefixed by a single length byte; the XA limit of 64 bytes per
			// part fits in it.
			output.writeByte(gtrid.length);
			output.write(gtrid);
			output.writeByte(bqual.length);
			output.write(bqual);
			readResponse();
			// The server's prepare result is returned as an int.
			return input.readInt();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void dumpInfo(PrintWriter pw)
	{
		try
		{
			output.writeByte(42);
			readResponse();
			int length = input.readInt();
			byte[] data = new byte[length];
			input.readFully(data);
			// A length-prefixed UTF-8 text. StringTokenizer skips empty tokens, so "a\n\nb" prints
			// two lines and blank lines are lost.
			String info = new String(data, "UTF-8");
			StringTokenizer tokenizer = new StringTokenizer(info, "\n");
			while (tokenizer.hasMoreTokens())
			{
				pw.println(tokenizer.nextToken());
			}
			pw.flush();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public String getServerName()
	{
		try
		{
			sendCommand((byte) 43);
			return input.readUTF();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public int getLogFileCount()
	{
		try
		{
			sendCommand((byte) 50);
			return input.readInt();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void setMaxLogFiles(int numFiles)
	{
		try
		{
			output.writeByte(51);
			output.writeInt(numFiles);
			readResponse();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public boolean usesJavaAuthentication()
	{
		try
		{
			sendCommand((byte) 44);
			return input.readBoolean();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void getSocketAddresses(List<SocketAddress> result)
	{
		try
		{
			output.writeByte(57);
			readResponse();
			// Each address is preceded by true and a false ends the list. The addresses are
			// appended to the caller's list.
			while (input.readBoolean())
			{
				SocketAddress address = (SocketAddress) readObject();
				result.add(address);
			}
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public boolean removeAddress(SocketAddress address)
	{
		try
		{
			output.writeByte(49);
			writeObject(address);
			readResponse();
			return input.readBoolean();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public long createIndex(AbstractSegment segment, int valuesize, int options)
	{
		try
		{
			output.writeByte(61);
			segment.write(output);
			output.writeInt(valuesize);
			output.writeInt(options);
			readResponse();
			// The new index's root page id.
			return input.readLong();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public AbstractRecordStore getTree(long rootpage)
	{
		// Built locally around the root page; no request is sent.
		return new BTreeAccessor(this, rootpage);
	}

	public boolean containsKey(long rootpage, byte[] searchKey)
	{
		try
		{
			output.writeByte(62);
			output.writeLong(rootpage);
			// The key is length-prefixed, and a null key fails with a NullPointerException.
			output.writeInt(searchKey.length);
			output.write(searchKey);
			readResponse();
			return input.readBoolean();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public boolean removeKey(long rootpage, byte[] searchKey)
	{
		try
		{
			output.writeByte(63);
			output.writeLong(rootpage);
			output.writeInt(searchKey.length);
			output.write(searchKey);
			readResponse();
			return input.readBoolean();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void initScan(KeyIterator iterator, long rootpage, byte[] startKey, boolean startPrefix, boolean startExclusive, boolean descending)
	{
		try
		{
			output.writeByte(74);
			output.writeLong(rootpage);
			if (startKey == null)
			{
				// A missing start key is sent as length -1.
				output.writeInt(-1);
			}
			else
			{
				output.writeInt(startKey.length);
				output.write(startKey);
			}
			output.writeBoolean(startPrefix);
			output.writeBoolean(startExclusive);
			output.writeBoolean(descending);
			readResponse();
			// The iterator reads its own state from the reply.
			iterator.readState(input);
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void nextScan(KeyIterator iterator)
	{
		try
		{
			output.writeByte(68);
			// The iterator writes its own position, so the server needs no scan state between
			// calls.
			iterator.write(output);
			readResponse();
			iterator.readState(input);
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	private KeyValueCursor newIndexIterator(long rootpage, byte[] key) throws IOException
	{
		KeyValueCursor iterator = new KeyValueCursor(this, rootpage, key);
		// The first entry follows the response at once and is read before the cursor is returned.
		iterator.readNext(input);
		return iterator;
	}

	public KeyValueCursor openIterator(long rootpage, byte[] key, int lockType)
	{
		try
		{
			output.writeByte(66);
			output.writeLong(rootpage);
			output.writeInt(key.length);
			output.write(key);
			output.writeInt(lockType);
			readResponse();
			return newIndexIterator(rootpage, key);
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void fetchNextValue(KeyValueCursor iterator, int lockType)
	{
		try
		{
			output.writeByte(69);
			iterator.write(output);
			output.writeInt(lockType);
			readResponse();
			iterator.readNext(input);
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void deleteIndex(long rootpage)
	{
		try
		{
			output.writeByte(67);
			output.writeLong(rootpage);
			readResponse();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public Set<String> getKeys()
	{
		try
		{
			sendCommand((byte) 70);
			int n = input.readInt();
			// The initial capacity avoids resizing the set while it is filled.
			Set<String> keys = new LinkedHashSet<String>(n << 1, 0.5F);
			for (int i = 0; i < n; i++)
			{
				String key = input.readUTF();
				keys.add(key);
			}
			return keys;
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	private long readCounter(String key) throws IOException
	{
		output.writeByte(71);
		output.writeUTF(key);
		readResponse();
		return input.readLong();
	}

	public long getCounter(String key)
	{
		try
		{
			// Reconnects first when broken and retries once, as getCounter's sibling updateCounter
			// does.
			if (broken)
			{
				reconnect();
			}
			try
			{
				return readCounter(key);
			}
			catch (IOException ioe)
			{
				reconnect();
				return readCounter(key);
			}
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	private long writeCounter(String key, long newValue) throws IOException
	{
		output.writeByte(72);
		output.writeUTF(key);
		output.writeLong(newValue);
		readResponse();
		// The server returns a long after the update.
		return input.readLong();
	}

	public long updateCounter(String key, long newValue)
	{
		try
		{
			if (broken)
			{
				reconnect();
			}
			try
			{
				return writeCounter(key, newValue);
			}
			catch (IOException ioe)
			{
				reconnect();
				return writeCounter(key, newValue);
			}
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void checkDatabase(MinetraDatabaseIf database)
	{
		try
		{
			// The database must be a DatabaseNode, since only its page id is sent.
			long dbpage = ((DatabaseNode) database).getPageId();
			output.writeByte(47);
			output.writeLong(dbpage);
			readResponse();
		}
		catch (IOException e)
		{
			markBroken();
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	public void closeConnection()
	{
		// Socket close errors are ignored; after this the session has no server to reconnect
		// through.
		server = null;
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
		}
	}

	public void terminate()
	{
		// The transaction ends while the connection is still open, then the session closes, and
		// the socket closes last.
		finishTransaction();
		closeSession();
		closeConnection();
	}

	public void finalize()
	{
		// Closes the socket if the object is collected without being terminated.
		closeConnection();
	}

	public MinetraFederationIf getFederation()
	{
		// Each call returns a new admin object.
		return getDatabaseManager();
	}

}
