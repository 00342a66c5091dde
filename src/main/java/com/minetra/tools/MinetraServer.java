/*
 * Runs a database server. main sends any run whose raw arguments contain -shutdown to the nested
 * shutdown tool, and every other run to performAction. That method builds a page cache of -cache
 * pages and, unless -close is given, opens a plain or SSL server socket. It then starts either a
 * single driver or a federation set on that socket and parks the main thread. With -close the
 * driver or federation set is initialised and closed again, and no socket is opened.
 */
package com.minetra.tools;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.federationset.interfaces.MinetraFederationSetFactory;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Iterator;
import java.util.Vector;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class MinetraServer extends MinetraCommandLineTool {

	public static void main(String args[]) {
		// This is an exact, case-sensitive match on the raw array before any option parsing, so
		// only the literal -shutdown switches tools.
		if (containsArgument(args, "-shutdown")) {
			new MinetraServerShutdown(MINETRA_SERVER_VERSION).run(args);	
		}else{
			new MinetraServer().run(args);
		}
	}

	public void printHelp(PrintStream ps) {
		ps.println();
		ps.println("Help:");
		ps.println();
		ps.println("this tool can also be used to shutdown a server");
		ps.println("use option '-help' and 'shutdown' to see the Usage for this");
		ps.println();
	}

	public MinetraServer() {
		super(MINETRA_SERVER_VERSION);
	}

	public void initArgumentDeclarations() {
		super.initArgumentDeclarations();

		addValueOption("federation", "Bootstrap file path", String.class);
		addValueOption("federationset", "Federation set file path", String.class);
		addValueOption("port", "Port number", Integer.class);
		addValueOption("address", "Listen address", String.class);
		addValueOption("backlog", "Server socket backlog", Integer.class);
		addValueOption("cache", "Number of cache pages", Integer.class);
		addBooleanOption("ssl", false, "Use SSL socket");
		addBooleanOption("clientauth", false, "Require SSL client authentication");
		addValueOption("master", "Replication master", String.class);
		addValueOption("replicator", "Replicator id", String.class);
		addBooleanOption("close", false, "Close server after init");
	}

	public void performAction() throws Exception {
		// Presence is tested through the string value, so a missing -cache ends the run with a
		// message that names the option.
		if (getStringArgument("cache") == null) {
			throw new MinetraToolException("-cache <pages> option is required");
		}

		int cachePages = getIntegerArgument("cache");
		MinetraPageCacheIf cache = MinetraDriverFactory.getFederationFactory().createPageCache(cachePages);

		boolean close = getBooleanArgument("close");
		// The socket stays null when -close is set; the start methods use it only on the non-close
		// path.
		ServerSocket socket = null;

		if (!close) {
			if (getStringArgument("port") == null) {
				throw new MinetraToolException("-port <port> option is required");
			}

			int port = getIntegerArgument("port");
			String address = getStringArgument("address");
			// NOTE: allow * as alias for null
			if ("*".equals(address)) {
				address = null;
			}
			int backlog;
			// Without -backlog the value 0 is passed, which the JDK server socket factories treat
			// as a request for their default queue length.
			if (getStringArgument("backlog") == null) {
				backlog = 0;
			} else {
				backlog = getIntegerArgument("backlog");
			}
			boolean clientAuth = false;

			ServerSocketFactory factory;
			if (getBooleanArgument("ssl")) {
				factory = SSLServerSocketFactory.getDefault();
				// -clientauth takes effect only together with -ssl; on the plain branch it is
				// never read.
				if (getBooleanArgument("clientauth")) {
					clientAuth = true;
				}
			} else {
				factory = ServerSocketFactory.getDefault();
			}

			// A null address, including one given as *, binds the socket to all local addresses.
			if (address == null) {
				socket = factory.createServerSocket(port, backlog);
			} else {
				InetAddress inetAddress = InetAddress.getByName(address);
				socket = factory.createServerSocket(port, backlog, inetAddress);
			}

			// The cast holds because clientAuth can be true only on the SSL branch, where the
			// default SSL factory created the socket.
			if (clientAuth) {
				((SSLServerSocket) socket).setNeedClientAuth(true);
			}
		}

		String federationSet = getStringArgument("federationset");
		if (federationSet == null) {
			startDriver(cache, close, socket);
		} else {
			startFederationSet(federationSet, cache, close, socket);
		}
	}

	private void startDriver(MinetraPageCacheIf cache, boolean close, ServerSocket socket)
			throws InterruptedException {
		String bsFile = getStringArgument("federation");
		MinetraDriverIf driver;
		// Without -federation the driver comes from the factory's no-argument method.
		if (bsFile == null) {
			driver = MinetraDriverFactory.getDriver();
		} else {
			driver = MinetraDriverFactory.getDriver(bsFile);
		}

		String master = getStringArgument("master");
		String replicatorId = getStringArgument("replicator");
		// master and replicatorId are passed as read, null when their options are absent, and are
		// set before init.
		driver.configureReplicator(master, replicatorId);

		driver.init(cache);

		if (close) {
			driver.close();
		} else {
			driver.startListenerThread(socket);

			// The main thread waits on the driver's monitor and rechecks isInitialized after each
			// wake-up. It therefore returns only once the driver reports that it is no longer
			// initialized, and spurious wake-ups are absorbed.
			synchronized (driver) {
				while (driver.isInitialized()) {
					driver.wait();
				}
			}
		}
	}

	private void startFederationSet(String federationSet, MinetraPageCacheIf cache, boolean close,
			ServerSocket socket) throws Exception {
		MinetraFederationSetIf fs = MinetraFederationSetFactory.getFederationSet(federationSet, cache);

		if (close) {
			closeFederationSet(fs);
		} else {
			fs.startListenerThread(socket);

			// This loop has no exit, so the main thread stays parked on this tool's monitor while
			// the federation set's listener serves.
			synchronized (this) {
				while (true) {
					wait();
				}
			}
		}
	}

	/**
	 * Closes the set's own federations first, then handles each nested set the same way, so an
	 * entire tree of sets gets closed.
	 */
	private void closeFederationSet(MinetraFederationSetIf fs) throws IOException {
		Iterator fdNames = fs.getFederationMap().keySet().iterator();
		while (fdNames.hasNext()) {
			String name = (String) fdNames.next();
			fs.getFederation(name).close();
		}

		Iterator fsNames = fs.getFederationSetMap().keySet().iterator();
		while (fsNames.hasNext()) {
			String name = (String) fsNames.next();
			MinetraFederationSetIf nested = fs.getFederationSet(name);
			closeFederationSet(nested);
		}
	}

	/**
	 * For example, searching [-port, 5] for -x gives index 2, which equals the length, so the
	 * result is false; an empty array also gives false.
	 */
	private static boolean containsArgument(String[] myStrings, String myString) {
		return indexOfArgument(myStrings, myString) != myStrings.length;
	}

	/**
	 * Returns the first matching index, or the array length when nothing matches.
	 */
	private static int indexOfArgument(String[] myStrings, String myString) {
		int i = 0;
		for (; i < myStrings.length; i++) {
			if (myStrings[i].equals(myString)) {
				break;
			}
		}
		return i;
	}

	/**
	 * Reached through -shutdown. It lists the replicators to wait for and shuts the federation down.
	 */
	private static class MinetraServerShutdown extends MinetraDBTool {

		public MinetraServerShutdown(String toolName) {
			super(toolName, true);
		}

		public void initArgumentDeclarations() {
			super.initArgumentDeclarations();
			addBooleanOption("shutdown", false, "shut server down");
			addValueOption("wait", "wait for replicators listed as csv (wait for all replicators by default)", String.class);
		}

		public void performAction(MinetraSessionIf session) throws Exception {
			String[] replicatorIds = null;
			String wait = getStringArgument("wait");
			MinetraFederationIf federation = session.getFederation();
			// Without -wait every registered replicator is waited for; with it, only the listed
			// ids that are also registered.
			if (wait == null) {
				replicatorIds = filterReplicators(federation.getReplicators(), null);
			} else {
				// For example, -wait "a, b" splits into [a, b]; if a and c are registered, only a
				// is kept and b is dropped without a message.
				String[] toKeep = splitCommaSeparated(wait);
				replicatorIds = filterReplicators(federation.getReplicators(), toKeep);
			}
			for (int i = 0; i < replicatorIds.length; i++) {
				System.out.println("waiting for replicator: " + replicatorIds[i]);
			}
			federation.shutdown(replicatorIds);
		}

		/**
		 * Keeps the iterator's order, and a null toKeep keeps every id. count always equals the
		 * Vector's size, so the copy fills the array exactly.
		 */
		private static String[] filterReplicators(Iterator iter, String[] toKeep) {
			Vector vector = new Vector();
			int count = 0;
			while (iter.hasNext()) {
				String replicaId = (String) iter.next();
				if (toKeep == null || hasArgument(toKeep, replicaId)) {
					vector.add(replicaId);
					count++;
				}
			}
			String[] replicatorIds = new String[count];
			for (int i = 0; i < count; i++) {
				replicatorIds[i] = (String) vector.get(i);
			}
			return replicatorIds;
		}

		/**
		 * String.split drops trailing empty pieces, so "a," gives [a], while "a,,b" keeps an empty
		 * middle entry.
		 */
		private static String[] splitCommaSeparated(String commaSeparatedValues) {
			String[] separate = commaSeparatedValues.split(",");
			for (int i = 0; i < separate.length; i++) {
				separate[i] = separate[i].trim();
			}
			return separate;
		}
	}

	/**
	 * An exact, case-sensitive membership test, used by the shutdown filter.
	 */
	public static boolean hasArgument(String[] args, String arg) {
		return containsArgument(args, arg);
	}

	static final String MINETRA_SERVER_VERSION = "Server utility 6.0";
}
