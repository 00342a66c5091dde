/*
 * Acts as a federation set whose operations all run on a server reached by plain or SSL sockets.
 * Each request writes a fresh object stream holding the int 1, a request type byte, the argument
 * count and the serialized arguments, then reads a single reply object. A Throwable reply is
 * rethrown locally with the local stack appended. Simple operations use one socket per request.
 * Restore uses a control socket for path-mapping round trips and a data socket fed by a daemon
 * thread. Child federations and sets reuse host, port and SSL choice through
 * FederatedSocketFactory wrappers around this client's socket factory.
 */
package minetra;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public final class RemoteFederationClient extends FederationSet {
	private final String host;

	private final int port;

	private final boolean ssl;

	private final InetAddress address;

	public RemoteFederationClient(String host, int port, boolean ssl,
			MinetraPageCacheIf pageCache) throws IOException {
		super(pageCache);
		this.host = host;
		this.port = port;
		this.ssl = ssl;
		// The host is resolved once, and every later socket connects to this address. A lookup
		// failure propagates from the constructor as an IOException.
		this.address = InetAddress.getByName(host);
		SocketFactory socketFactory;
		if (ssl) {
			socketFactory = SSLSocketFactory.getDefault();
		} else {
			socketFactory = SocketFactory.getDefault();
		}
		setSocketFactory(socketFactory);
	}

	/**
	 * The socket is closed after the reply when close is true, when the reply is a Throwable or
	 * when its class cannot be loaded. If readObject fails with an IOException while close is
	 * false, the socket stays open for the caller to close.
	 */
	public Object exchange(Socket socket, boolean close, byte type,
			Object... args) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(
				new BufferedOutputStream(socket.getOutputStream()));
		out.writeInt(1);
		out.writeByte(type);
		out.writeInt(args.length);
		for (int i = 0; i < args.length; i++) {
			out.writeObject(args[i]);
		}
		out.flush();
		ObjectInputStream in = new ObjectInputStream(
				new BufferedInputStream(socket.getInputStream()));
		Object result;
		try {
			result = in.readObject();
			// A null reply is also returned here, since null is not an instance of Throwable.
			if (!(result instanceof Throwable)) {
				return result;
			}
			close = true;
		} catch (ClassNotFoundException e) {
			close = true;
			IOException ioe = new IOException("Returned unknown class");
			ioe.initCause(e);
			throw ioe;
		} finally {
			if (close) {
				socket.close();
			}
		}
		// Append the local stack to the remote one before rethrowing
		Throwable throwable = (Throwable) result;
		StackTraceElement[] top = throwable.getStackTrace();
		StackTraceElement[] bottom = new Throwable().getStackTrace();
		StackTraceElement[] total = new StackTraceElement[top.length
				+ bottom.length];
		System.arraycopy(top, 0, total, 0, top.length);
		System.arraycopy(bottom, 0, total, top.length, bottom.length);
		throwable.setStackTrace(total);
		// rethrow always throws, so the return exists only to satisfy the compiler.
		rethrow(throwable);
		return null;
	}

	/**
	 * Checked throwables other than IOException are wrapped in a RuntimeException, since this
	 * method declares only IOException.
	 */
	private void rethrow(Throwable throwable) throws IOException {
		if (throwable instanceof IOException) {
			throw (IOException) throwable;
		}
		if (throwable instanceof RuntimeException) {
			throw (RuntimeException) throwable;
		}
		if (throwable instanceof Error) {
			throw (Error) throwable;
		}
		throw new RuntimeException(throwable);
	}

	/**
	 * exchange already closes the socket after a reply. The finally block also covers failures
	 * while writing, and closing an already closed Socket has no effect.
	 */
	private Object sendRequest(byte type, Object... args) throws IOException {
		Socket socket = openSocket();
		try {
			return exchange(socket, true, type, args);
		} finally {
			socket.close();
		}
	}

	private Socket openSocket() throws IOException {
		Socket socket = getSocketFactory().createSocket(address, port);
		// Disables Nagle's algorithm so that small request frames are sent without delay.
		socket.setTcpNoDelay(true);
		return socket;
	}

	public void createFederationSet(String newFilename) throws IOException {
		sendRequest((byte) 1, newFilename);
	}

	public void deleteFederationSet(String filename) throws IOException {
		sendRequest((byte) 2, filename);
	}

	/**
	 * pagesize is autoboxed to Integer so that it can be serialized as one of the arguments.
	 */
	public void createFederation(String bootstrapFilename, String logDirectory,
			int pagesize, String superUserPassword) throws IOException {
		sendRequest((byte) 3, new Object[] { bootstrapFilename,
				logDirectory, pagesize, superUserPassword });
	}

	public void deleteFederation(String bootstrapFilename) throws IOException {
		sendRequest((byte) 11, bootstrapFilename);
	}

	/**
	 * The order matters. Request 8 on the control socket returns an id, then request 9 binds a
	 * second data socket to that id. Data is then streamed on a thread while request 10 replies
	 * carry mapper answers, starting with null, until the server returns null. Closing the control
	 * socket, joining the thread and only then closing the data socket lets the stream finish
	 * first.
	 */
	public void restoreFederation(ReadableByteChannel in,
			String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper)
			throws IOException {
		Socket socket = openSocket();
		Socket dataSocket = null;
		try {
			Integer id = (Integer) exchange(socket, false, (byte) 8,
					new Object[] { bootstrapFilename, mapper != null });
			dataSocket = openSocket();
			exchange(dataSocket, false, (byte) 9, new Object[] { id });
			RestoreThread restoreThread = new RestoreThread(in, dataSocket);
			restoreThread.start();
			String mapperReply = null;
			for (;;) {
				PathMapperClient.MapperData mapperData = (PathMapperClient.MapperData) exchange(
						socket, false, (byte) 10, new Object[] { mapperReply });
				if (mapperData == null) {
					break; // No more paths
				}
				mapperReply = mapperData.resolvePath(mapper);
			}
			socket.close();
			try {
				restoreThread.join();
			} catch (InterruptedException e) {
				InterruptedIOException ioe = new InterruptedIOException(
						"Interrupted wait for restore thread");
				ioe.initCause(e);
				throw ioe;
			}
			dataSocket.close();
			Throwable error = restoreThread.getFailure();
			// A failure recorded by the copy thread is rethrown only after both sockets are
			// closed.
			if (error != null) {
				rethrow(error);
			}
		} finally {
			socket.close();
			if (dataSocket != null) {
				dataSocket.close();
			}
		}
	}

	public Map<String, String> getFederationMap() {
		return new RemoteFederationMap(this);
	}

	public MinetraDriverIf getFederation(String name) {
		if (getFederationMap().get(name) == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer("minetra");
		if (ssl) {
			buf.append('s');
		}
		buf.append("://");
		buf.append(host);
		buf.append(':');
		buf.append(port);
		buf.append('/');
		buf.append(name);
		MinetraDriverIf driver = MinetraDriverFactory.getDriver(buf.toString());
		if (!driver.isInitialized()) {
			SocketFactory socketFactory = new FederatedSocketFactory(
					getSocketFactory(), this, (byte) 6, name);
			driver.init(requirePageCache(), socketFactory);
		}
		return driver;
	}

	public Map<String, String> getFederationSetMap() {
		return new FederationSetResult(this);
	}

	/**
	 * Returns a new client to the same server. Its constructor's socket factory is then replaced
	 * by a FederatedSocketFactory built with code 7 and the set name.
	 */
	public MinetraFederationSetIf getFederationSet(String name)
			throws IOException {
		if (getFederationSetMap().get(name) == null) {
			return null;
		}
		SocketFactory socketFactory = new FederatedSocketFactory(
				getSocketFactory(), this, (byte) 7, name);
		RemoteFederationClient federationSet = new RemoteFederationClient(
				host, port, ssl, getPageCache());
		federationSet.setSocketFactory(socketFactory);
		return federationSet;
	}

	public Map<String, String> getSettings(byte typeByte) throws IOException {
		// typeByte is boxed to Byte, and the reply is cast to Map without checking its entry
		// types.
		return (Map) sendRequest((byte) 4, typeByte);
	}

	public String setSetting(byte typeByte, String key, String value)
			throws IOException {
		return (String) sendRequest((byte) 5, new Object[] { typeByte, key,
				value });
	}

	/**
	 * Runs as a daemon so that an unfinished copy does not keep the JVM alive.
	 */
	private static final class RestoreThread extends Thread {
		private final ReadableByteChannel input;

		private final WritableByteChannel output;

		private final ByteBuffer buffer = ByteBuffer.allocateDirect(8192);

		private Throwable failure;

		public RestoreThread(ReadableByteChannel in, Socket dataSocket)
				throws IOException {
			super("Federation restore thread");
			setDaemon(true);
			this.input = in;
			// Socket.getChannel() returns null for sockets not opened through a SocketChannel, so
			// the output stream is wrapped instead.
			WritableByteChannel channel = dataSocket.getChannel();
			if (channel == null) {
				OutputStream stream = dataSocket.getOutputStream();
				channel = Channels.newChannel(stream);
			}
			this.output = channel;
		}

		/**
		 * Fills the 8192-byte buffer until it is full or input ends, then writes all of it out.
		 * Example: 10000 input bytes are sent as 8192 and then 1808, and the -1 from the read ends
		 * the loop.
		 */
		private void pump() throws IOException {
			int bytes;
			do {
				buffer.clear();
				do {
					bytes = input.read(buffer);
				} while (buffer.hasRemaining() && bytes >= 0);
				buffer.flip();
				while (buffer.hasRemaining()) {
					output.write(buffer);
				}
			} while (bytes >= 0);
		}

		/**
		 * Any Throwable, including an Error, is stored rather than thrown. restoreFederation reads
		 * it after join(), which makes the write visible to that thread.
		 */
		public void run() {
			try {
				pump();
			} catch (Throwable t) {
				failure = t;
			}
		}

		public Throwable getFailure() {
			return failure;
		}
	}
}
