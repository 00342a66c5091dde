package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.minetra.error.MinetraException;
import com.minetra.security.MinetraNameHandlerIf;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Every control-session call joins under the session's monitor and leaves in finally. Callers are
 * serialized that way, and the session is released even when a call throws.
 */
public final class SocketClientSession extends PageStore {

	private static final Logger logger = Logger.getLogger(ClassLiteral.getClass("minetra/SocketClientSession").getName());

	private final String host;
	private final int port;
	private final boolean useSsl;
	private final SocketFactory socketFactory;
	private final RemoteSession controlSession;
	private final WeakRefList<RemoteSession> sessions = new WeakRefList();
	private boolean shutdown;

	public SocketClientSession(FederationDriver driver, String host, int port,
			boolean useSsl, SocketFactory sf, PageCache cache) {
		super(driver, cache);
		logger.log(Level.FINE, "Creating client to host {0} port {1}", new Object[]{host, new Integer(port)});
		this.host = host;
		this.port = port;
		this.useSsl = useSsl;
		socketFactory = sf;
		// A connection failure here makes construction fail with error 2006. The cache size comes
		// from the control session's connection id.
		controlSession = openSession("control session");
		final int cacheSize = controlSession.getConnectionId();
		controlSession.leave();
		setCacheSize(cacheSize);

		// check the version
		final String version = getMasterHost();
		if (!FederationDriver.version5Name.equals(version)) {
			throw new MinetraException(MinetraException.INCORRECT_FEDERATION_SCHEMA, new String[]{FederationDriver.version5Name, version});
		}
	}

	public Socket createSocket() throws IOException {
		final SocketFactory sf;
		// Precedence: an explicit factory first, then the default SSL factory when useSsl is set,
		// then the plain default. Every socket gets keep-alive and no-delay.
		if (socketFactory != null) {
			sf = socketFactory;
		} else if (useSsl) {
			sf = SSLSocketFactory.getDefault();
		} else {
			sf = SocketFactory.getDefault();
		}
		final Socket socket = sf.createSocket(host, port);
		socket.setKeepAlive(true);
		socket.setTcpNoDelay(true);
		return socket;
	}

	private RemoteSession openSession(String name) {
		// init throws error 8001 once shutdown is set, so no session can open after
		// stopReplicators.
		init();
		try {
			final RemoteSession session = new RemoteSession(this, name);
			// The sessions list is guarded by this, the same monitor removeReplicators holds while
			// iterating.
			synchronized(this) {
				sessions.add(session);
			}
			return session;
		} catch (IOException e) {
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}



	public AbstractSession newSession(String name) {
		return openSession(name);
	}

	public void collectAddresses(List dest) {
		synchronized (controlSession) {
			controlSession.join();
			try {
				controlSession.getSocketAddresses(dest);
			} finally {
				controlSession.leave();
			}
		}
	}

	public boolean isBound(SocketAddress address) {
		synchronized (controlSession) {
			controlSession.join();
			try {
				return controlSession.removeAddress(address);
			} finally {
				controlSession.leave();
			}
		}
	}

	public void configure(String userId, String pass, String config) {
		synchronized (controlSession) {
			controlSession.join();
			try {
				controlSession.login(userId, pass, config, false, false);
			} finally {
				controlSession.leave();
			}
		}
	}

	public synchronized void stopReplicators(String[] names, boolean bool) {
		// A second call throws error 8001. This method does not disconnect sessions that are
		// already open.
		checkNotShutdown();
		shutdown = true;
	}

	public synchronized void removeReplicators(String[] names) {
		for (Iterator<RemoteSession> i = sessions.iterator(); i.hasNext();) {
			RemoteSession session = i.next();
			// Null entries in the weak list are skipped.
			if (session != null) {
				session.closeConnection();
			}
		}
	}

	private void checkNotShutdown() {
		if (shutdown) {
			throw new MinetraException(MinetraException.SERVER_TERMINATED);
		}
	}

	public synchronized void init() {
		checkNotShutdown();
	}

	public String getLocation() {
		synchronized (controlSession) {
			controlSession.join();
			try {
				return controlSession.getKey();
			} finally {
				controlSession.leave();
			}
		}
	}

	public void printStatus(PrintWriter pw) {
		synchronized (controlSession) {
			controlSession.join();
			try {
				controlSession.dumpInfo(pw);
			} finally {
				controlSession.leave();
			}
		}
	}


	public String getMasterHost() {
		synchronized (controlSession) {
			controlSession.join();
			try {
				return controlSession.getServerName();
			} finally {
				controlSession.leave();
			}
		}
	}

	public Iterator<String> iterateReplicatorIds() {
		synchronized (controlSession) {
			controlSession.join();
			try {
				return controlSession.listDatabases();
			} finally {
				controlSession.leave();
			}
		}
	}

	public int getPort() {
		synchronized (controlSession) {
			controlSession.join();
			try {
				return controlSession.getLogFileCount();
			} finally {
				controlSession.leave();
			}
		}
	}

	public void setPort(int numFiles) {
		synchronized (controlSession) {
			controlSession.join();
			try {
				controlSession.setMaxLogFiles(numFiles);
			} finally {
				controlSession.leave();
			}
		}
	}

	/**
	 * Always throws error 100. Authentication can only be changed at the server.
	 */
	public void enableJavaAuthentication(String s, MinetraNameHandlerIf minetra_namehandler_if) {
		throw new MinetraException(MinetraException.INVALID_PARAMETER, "Java Authentication can only be enabled at the server");
	}

	public void disableJavaAuthentication() {
		throw new MinetraException(MinetraException.INVALID_PARAMETER, "Java Authentication can only be disabled at the server");
	}

	public boolean usesJavaAuthentication() {
		synchronized (controlSession) {
			controlSession.join();
			try {
				return controlSession.usesJavaAuthentication();
			} finally {
				controlSession.leave();
			}
		}
	}

	public void addAddress(SocketAddress address) {
		synchronized (controlSession) {
			controlSession.join();
			try {
				controlSession.registerAddress(address);
			} finally {
				controlSession.leave();
			}
		}
	}

    public Map<String, Number> computeStatistics() {
    	return new RemoteStatisticsMap(this);
    }

	public Set<String> getPropertyNames() {
		synchronized (controlSession) {
			controlSession.join();
			try {
				return controlSession.getKeys();
			} finally {
				controlSession.leave();
			}
		}
	}

	public long getCounter(String s) {
		synchronized (controlSession) {
			controlSession.join();
			try {
				return controlSession.getCounter(s);
			} finally {
				controlSession.leave();
			}
		}
	}

	public long setCounter(String s, long l) {
		synchronized (controlSession) {
			controlSession.join();
			try {
				return controlSession.updateCounter(s, l);
			} finally {
				controlSession.leave();
			}
		}
	}

}
