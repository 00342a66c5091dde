/*
 * Creates, writes and deletes the bootstrap XML document that describes a server, and resolves
 * paths written in it against the bootstrap file's own directory. createBootstrap checks the page
 * size and creates the file exclusively. It then writes a server document with no replicators or
 * databases, and creates the transaction log. If any step fails at run time, it removes the
 * bootstrap again. deleteDatabase parses an existing document to find the log files and data
 * files, deletes them, and deletes the bootstrap last. readBootstrap hands a backup stream to the
 * restore code and wraps its I/O failure.
 */
package minetra;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.FileType;
import com.minetra.kernel.schema.LogType;
import com.minetra.kernel.schema.ReplicatorType;
import com.minetra.kernel.schema.SegmentType;
import com.minetra.kernel.schema.ServerDocument;
import com.minetra.kernel.schema.ServerType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.util.Collection;
import java.util.Map;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * This class provides methods for reading and writing the bootstrap file.
 */
public class BootstrapFiles {

	/**
	 * A new pretty-printing option set is built for each save, so callers never share a mutable
	 * options object.
	 */
	private static XmlOptions prettyOptions() {
		XmlOptions result = new XmlOptions();
		result.setSavePrettyPrint();
		return result;
	}

	/**
	 * Writes the server document to the given file.
	 */
	public static void writeServerDocument(File outputfile,
			String version, int pageSize, String licenseKey,
			String encryptedSuperUserPassword, String logDirectory,
			boolean keepLogFiles,
			Map<String, ReplicationMasterThread> replicators,
			Collection<Database> databases) throws IOException {
		ServerDocument document = ServerDocument.Factory.newInstance();
		ServerType server = document.addNewServer();
		server.setVersion(version);
		server.setPagesize(pageSize);
		server.setLicense(licenseKey);
		server.setPasswd(encryptedSuperUserPassword);

		LogType log = server.addNewLog();
		log.setPath(logDirectory);
		log.setKeepLogFiles(keepLogFiles);

		// Only the keys of the replicator map are written, one replicator element per id; the
		// thread values are not stored.
		for (String id : replicators.keySet()) {
			ReplicatorType replicator = server.addNewReplicator();
			replicator.setId(id);
		}

		for (Database database : databases) {
			database.addToSchema(server);
		}

		// The stream is closed in the finally block even if saving fails. force(true) pushes
		// content and metadata to storage before the close, so the document is on disk once the
		// method returns.
		FileOutputStream output = new FileOutputStream(outputfile);
		try {
			document.save(output, prettyOptions());
			output.getChannel().force(true);
		} finally {
			output.close();
		}
	}

	/**
	 * Creates a bootstrap file and transaction log.
	 */
	public static void createBootstrap(String bootstrapFilename,
			String logDirectory, int pageSize, String superUserPassword) {
		// x & (x - 1) clears the lowest set bit, so the result is zero only for powers of two:
		// 4096 & 4095 = 0 passes, while 3000 & 2999 = 2992 is rejected.
		if (pageSize < 512 || pageSize > 65536
				|| (pageSize & (pageSize - 1)) != 0) {
			throw new MinetraException(100,
					"page size must be power of 2 between 512 and 65536 inclusive");
		}
		String encryptedPassword = PasswordEncoder.encode(superUserPassword);
		File bootstrapFile = new File(bootstrapFilename);
		// A bare name such as "boot.xml" has no parent and is rejected, because relative log and
		// data paths are resolved against this directory.
		File dir = bootstrapFile.getParentFile();
		if (dir == null) {
			throw new MinetraException(100,
					"The file " + bootstrapFile.getAbsolutePath() + " has no directory");
		}
		// The result of mkdirs is ignored; if the directory cannot be made, createNewFile then
		// fails with an IOException.
		dir.mkdirs();
		try {
			// createNewFile returns false when the file exists, so an existing bootstrap is never
			// overwritten.
			if (!bootstrapFile.createNewFile()) {
				throw new MinetraException(100, "The file " +
						bootstrapFile.getAbsolutePath() + " already exists");
			}
		} catch (IOException e) {
			throw new MinetraException(2006,
					e);
		}
		// Every runtime exception or error, including the wrapped I/O failure, deletes the
		// just-created bootstrap before rethrowing, so a later call can create it again.
		try {
			try {
				writeServerDocument(bootstrapFile,
						FederationDriver.version5Name, pageSize, "",
						encryptedPassword, logDirectory, false,
						EmptyCollections.<String,ReplicationMasterThread>emptyMap(),
						EmptyCollections.<Database>emptySet());
			} catch (IOException e) {
				throw new MinetraException(2006,
						e);
			}
			// The log directory is resolved after the document is written, so a relative directory
			// lands beside the bootstrap.
			TransactionLog.create(resolvePath(bootstrapFilename, logDirectory),
					pageSize);
		} catch (RuntimeException t) {
			bootstrapFile.delete();
			throw t;
		} catch (Error t) {
			bootstrapFile.delete();
			throw t;
		}
	}

	private static void deleteFile(File file) throws IOException {
		if (!file.delete()) 
			throw new IOException("Could not delete file " + file.getAbsolutePath());
	}
	
	/**
	 * Remove all data files and the bootstrap.
	 */
	public static void deleteDatabase(String bootstrapFilename)
			throws IOException, XmlException {
		File bootstrapFile = new File(bootstrapFilename);

		// The document is parsed before anything is deleted, so a malformed file throws
		// XmlException and leaves every file in place.
		ServerDocument document = ServerDocument.Factory.parse(bootstrapFile);
		ServerType server = document.getServer();
		LogType log = server.getLog();
		File logdir = resolvePath(bootstrapFilename, log.getPath());

		File logfiles[] = logdir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith("minetra_") && name.endsWith(".log");
			}
		});

		// listFiles returns null when the log directory is missing or is not a directory; in that
		// case no log files are deleted.
		if (logfiles != null)
			for (File logfile : logfiles)
				deleteFile(logfile);

		// The result is ignored; the directory stays if it still holds files the filter did not
		// select.
		logdir.delete();

		// Each data file goes through deleteFile, so the first failure throws and leaves the
		// remaining files and the bootstrap, which is deleted last, in place.
		for (DatabaseType database : server.getDatabaseList()) {
			for (SegmentType segment : database.getSegmentList()) {
				for (FileType datafile : segment.getFileList()) {
					File file = resolvePath(bootstrapFilename, datafile
							.getPath());
					deleteFile(file);
				}
			}
		}

		deleteFile(bootstrapFile);
	}

	/**
	 * Restores a federation backup read from the channel to the bootstrap file.
	 */
	public static void readBootstrap(ReadableByteChannel in,
			String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper) {
		try {
			BackupRestore.restore(in, bootstrapFilename, mapper);
		} catch (IOException ioe) {
			throw new MinetraException(2006, ioe);
		}
	}

	/**
	 * Returns the given path as a File object, where a relative path is
	 * resolved relative to the directory containing the given bootstrap file.
	 */
	public static File resolvePath(String bootstrapFilename, String path) {
		// A null or empty path yields the bootstrap's directory. For "/data/boot.xml", the path
		// "logs" gives /data/logs and "/var/log" is returned unchanged.
		if (path == null || path.equals("")) {
			return new File(bootstrapFilename).getParentFile();
		}
		File pathfile = new File(path);
		if (pathfile.isAbsolute()) {
			return pathfile;
		}
		File bsdir = new File(bootstrapFilename).getParentFile();
		return new File(bsdir, path);
	}

}
