package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens for and handles incoming connections from other virtual machines for
 * the database on which it operates.
 */
public final class ConnectionListener implements Runnable {
	private static final Logger logger = Logger.getLogger(ConnectionListener.class.getName());

	private final PageStore server;
	private final ServerSocket listenSocket;
	private final Thread listenerThread;

	/**
	 * Guarded by its own monitor; removals call notifyAll to wake shutdown.
	 */
	private final LinkedHashSet<RemoteRequestHandler> receivers = new LinkedHashSet<RemoteRequestHandler>();

	/**
	 * Next backup id, handed out by nextBackupId.
	 */
	private int backupCounter;

	/**
	 * Thread that keeps an accepted backup connection open until the remote
	 * side closes it.
	 */
	private static class BackupOutputChannel extends Thread {

		public final int backupId;
		public final Socket socket;
		public final InputStream input;

		public BackupOutputChannel(PageStore server, int backupId, Socket socket, InputStream input) {
			super(server, "backup connection " + backupId + " on " + socket);
			this.backupId = backupId;
			this.socket = socket;
			this.input = input;
		}

		/**
		 * Ready is set and announced before blocking, so startBackupChannel can acknowledge the
		 * client. Any byte, EOF or error ends the read and closes the socket.
		 */
		public void run() {
			try {
				try {
					ready = true;
					synchronized (this) {
						notify();
					}
					input.read(); // wait for remote abort
				} finally {
					socket.close();
				}
			} catch (IOException e) {
				getLogger().log(Level.FINE, "IOException in backup output channel", e);
			}
		}

		public boolean isReady() {
			return ready;
		}

		public boolean ready;
	}

	/**
	 * Backup channels that have been accepted by this connection listener.
	 */
	private final LinkedList<BackupOutputChannel> backupChannels = new LinkedList<BackupOutputChannel>();

	/**
	 * Creates a new connection listener.
	 */
	public ConnectionListener(PageStore server, ServerSocket listenSocket) {
		this.server = server;
		this.listenSocket = listenSocket;
		// Without a socket there is no listener thread, and stopListener returns at once.
		if (listenSocket == null) {
			listenerThread = null;
		} else {
			logger.log(Level.FINE, "Creating listener for server socket {0}", listenSocket);
			listenerThread = new Thread(server, this, "listener for " + server.getDriver().getFederationBootFileName());
			listenerThread.setDaemon(true);
			listenerThread.start();
		}
	}

	/**
	 * Dispatches a newly accepted socket according to its first byte.
	 */
	public void dispatchConnection(Socket socket) {
		try {
			socket.setKeepAlive(true);

			socket.setTcpNoDelay(true);

			// The first byte selects the protocol: 1 request handler, 2 backup, 3 replication
			// master. Anything else, including -1 at EOF, closes the socket.
			int type = socket.getInputStream().read();
			switch (type) {
				// server connection:
			case 1:
				// Added before start, so the receiver's own removeReceiver call finds it.
				RemoteRequestHandler receiver = new RemoteRequestHandler(server, this, socket);
				synchronized (receivers) {
					receivers.add(receiver);
				}
				receiver.start();
				break;

				// Backup connection:
			case 2:
				startBackupChannel(socket);
				break;

				// Master connection:
			case 3:
				startMasterConnection(socket);
				break;

				// Do not recognize a connection:
			default:
				socket.close();
				break;
			}
		} catch (IOException e1) {
			logger.log(Level.FINE, "IOException in using accepted socket", e1);
			try {
				socket.close();
			} catch (IOException e2) {
				logger.log(Level.FINE, "IOException in closing discarded socket", e2);
			}
		}
	}

	/**
	 * Server code.
	 */
	public void run() {
		try {
			for (;;) {
				Socket socket = listenSocket.accept();
				dispatchConnection(socket);
			}

		} catch (SocketException e) {
			logger.log(Level.FINE, "SocketException in listener", e);
			// Closing the socket in stopListener ends accept here. With receivers still present,
			// the last removeReceiver deregisters the listener instead.
			if (receivers.isEmpty()) {
				server.removeListener(this);
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "IOException in listener", e);
			throw new MinetraException(MinetraException.IO_ERROR, e);
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE, "RuntimeException in listener", e);
			throw e;
		} catch (Error e) {
			logger.log(Level.SEVERE, "Error in listener", e);
			throw e;
		}
	}

	/**
	 * Called when the receiver has finished.
	 */
	public void removeReceiver(RemoteRequestHandler handler) {
		synchronized (receivers) {
			receivers.remove(handler);
			receivers.notifyAll();
		}
		if (listenSocket != null && listenSocket.isClosed() && receivers.isEmpty()) {
			server.removeListener(this);
		}
	}

	/**
	 * Fills the given list with the remote socket addresses of the receivers
	 * at this connection listener.
	 */
	public void collectAddresses(List<SocketAddress> addresses) {
		synchronized (receivers) {
			for (RemoteRequestHandler receiver : receivers) {
				addresses.add(receiver.getRemoteAddress());
			}
		}
	}

	/**
	 * Returns true if this listener has any receivers from a client with the
	 * given remote socket address.
	 */
	public boolean hasAddress(SocketAddress address) {
		boolean result = false;
		synchronized (receivers) {
			for (RemoteRequestHandler receiver : receivers) {
				// No early exit: every matching receiver gets closeIfRemoteMatches.
				// hasBackupAddress, by contrast, stops at the first match.
				if (receiver.closeIfRemoteMatches(address)) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Returns true if this listener has any receivers from a client with the
	 * given remote socket address.
	 */
	public boolean hasBackupAddress(SocketAddress address) {
		synchronized (receivers) {
			for (RemoteRequestHandler receiver : receivers) {
				if (receiver.releaseIfRemoteMatches(address)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Stops the listener.
	 */
	private void stopListener() {
		if (listenSocket == null) {
			return;
		}
		try {
			listenSocket.close();
		} catch (IOException e) {
			logger.log(Level.FINE, "IOException in closing listen socket", e);
		}
		// Joining our own thread would never return.
		if (Thread.currentThread() == listenerThread) {
			// can be two reasons:
			// - the thread aborts itself
			// - we're trying to wait for ourselves
			return;
		}
		// wait till the thread is dead, restoring the interrupt status afterwards
		boolean interrupted = false;
		for (;;) {
			try {
				listenerThread.join();
			} catch (InterruptedException e) {
				interrupted = true;
				continue;
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
			break;
		}
	}

	/**
	 * Finish all the connections managed by this connection listener.
	 */
	public void shutdown() {
		// The listen socket is closed first, so no new receivers arrive while waiting.
		stopListener();

		// ask all receivers to finish
		synchronized (receivers) {
			for (final RemoteRequestHandler receiver : receivers) {
				receiver.finish();
			}

			// wait till all receivers have finished
			while (!receivers.isEmpty()) {
				try {
					receivers.wait();
				} catch (InterruptedException e) {
					/* keep waiting */
				}
			}

		}
	}

	/**
	 * Close the connection.
	 */
	public void closeReceivers() {
		stopListener();

		// abort all receivers
		synchronized (receivers) {
			for (final RemoteRequestHandler receiver : receivers) {
				receiver.abort();
			}
		}
	}

	// *************** backups *****************

	/**
	 * Reads the backup id sent by the client and creates a BackupOutputChannel
	 * for it. On an I/O error the socket is closed.
	 */
	private void startBackupChannel(Socket socket) {
		try {
			// read the id of the backup (loop because an
			// InputStream.read is not guaranteed to return the
			// number of requested bytes):
			InputStream inputStream = socket.getInputStream();
			// The id is 4 bytes, decoded by PageHandle.readInt from offset 0.
			byte[] buf = new byte[4];
			int pos = 0, readInner;
			do {
				readInner = inputStream.read(buf, pos, 4 - pos);
				if (readInner == -1) {
					throw new IOException("EOF on socket inputstream");
				} else {
					pos = pos + readInner;
				}
			} while (pos < 4);
			final int id = PageHandle.readInt(buf, 0);
			final BackupOutputChannel outputChannel = new BackupOutputChannel(server, id, socket, inputStream);
			// let it start:
			synchronized (backupChannels) {
				// Registered before start so takeBackupSocket can find it by id.
				backupChannels.add(outputChannel);
			}
			outputChannel.start();
			// wait for it:
			synchronized (outputChannel) {
				while (!outputChannel.isReady()) {
					try {
						outputChannel.wait();
					} catch (InterruptedException e) {
						// we want to know if the outputStream was ready
					}
				}
			}
			// signal ready state:
			socket.getOutputStream().write(0);
		} catch (IOException e1) {
			logger.log(Level.FINE, "IOException in creating backup output channel", e1);
			try {
				socket.close();
			} catch (IOException e2) {
				logger.log(Level.FINE, "IOException in closing backup output channel", e2);
			}
		}
	}

	public int nextBackupId() {
		synchronized (backupChannels) {
			// Ids are sequential from 0 under the backupChannels lock.
			int id = backupCounter;
			backupCounter = id + 1;
			return id;
		}
	}

	public Socket takeBackupSocket(int backupId) {
		synchronized (backupChannels) {
			for (Iterator<BackupOutputChannel> itr = backupChannels.iterator(); itr.hasNext();) {
				final BackupOutputChannel channel = itr.next();
				// The channel is removed from the list. Its thread still closes the socket once
				// its read returns. An unknown id raises error 100.
				if (channel.backupId == backupId) {
					itr.remove();
					return channel.socket;
				}
			}
		}
		throw new MinetraException(MinetraException.INVALID_PARAMETER, "Unknown backup id " + backupId);
	}

	// **************** Replication *********************

	private void startMasterConnection(Socket s) throws IOException {
		ReplicationMasterThread rt = new ReplicationMasterThread(server, s);
		rt.start();
	}

	public static Logger getLogger() {
		return logger;
	}
}
