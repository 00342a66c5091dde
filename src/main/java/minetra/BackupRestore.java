package minetra;

import com.minetra.core.interfaces.MinetraFederationFactoryIf.PathMapper;
import com.minetra.error.MinetraException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Utility methods for making or restoring backups.
 */
public final class BackupRestore {

    /**
     * Holds the state of a single backup.
     */
    private static final class BackupConfig {

	/**
	 * Reference to server to which this backup is applied.
	 */
	private final ServerCore server;

	/**
	 * Reusable buffer used to write chunks of 256KB or so to the backup
	 * file.
	 */
	private final ByteBuffer buffer;

	/**
	 * The output to the backup file.
	 */
	private final WritableByteChannel channel;

	/**
	 * Creates a new backup on the given channel
	 * 
	 * @param server
	 *            the server to back up
	 * @param channel
	 *            the channel to which to write the backup
	 */
	public BackupConfig(ServerCore server, WritableByteChannel channel) {
	    this.server = server;
	    this.buffer = ByteBuffer.allocateDirect(1 << 18);
	    this.channel = channel;
	}

	/**
	 * Writes the contents of the header.
	 * 
	 * @param header
	 *            the header to write, in the form of a compacted
	 *            ByteArrayOutputStream
	 */
	private void writeHeader(ByteArrayOutputStream header) throws IOException {
	    buffer.clear();
	    int pagesize = server.getPageSize();
	    // Each record is padded to whole pages, and the length written counts its own 4-byte
	    // prefix, which the reader subtracts again. With page size 4096, a 100-byte header gives
	    // (103 / 4096) + 1 = 1 page, so 4096 bytes. A 4093-byte header gives 2 pages, 8192 bytes.
	    // The padded length must fit the 256KB buffer.
	    int pages = ((header.size() + 3) / pagesize) + 1;
	    int length = pages * pagesize;
	    buffer.putInt(length);
	    buffer.put(header.toByteArray());
	    buffer.limit(length);
	    buffer.rewind();
	    channel.write(buffer);
	}

	/**
	 * Writes the beginning of the actual backup file, the header
	 * 
	 * @param incremental
	 *            true iff this is an incremental backup
	 * @param lsn
	 *            the required checkpoint LSN for incremental
	 */
	public void writeBackupHeader(boolean incremental, long lsn)
		throws IOException {
	    String bootstrapFile = server.getServerPath();
	    String absoluteBootstrapFile = new File(bootstrapFile)
		    .getAbsolutePath();

	    ByteArrayOutputStream header = new ByteArrayOutputStream();
	    DataOutputStream data = new DataOutputStream(header);
	    data.writeLong(1214100207936000000L);
	    data.writeInt(2); // version code
	    data.writeInt(server.getPageSize());
	    data.writeBoolean(incremental);
	    data.writeLong(lsn);
	    data.writeUTF(absoluteBootstrapFile);
	    data.writeUTF(server.getLogPath());

	    writeHeader(header);
	}

	/**
	 * Copies a range of bytes from an input file to the output channel
	 * 
	 * @param raf
	 *            the file from which to read
	 * @param offset
	 *            the offset to start copying from
	 * @param length
	 *            the number of bytes to copy
	 */
	private void copyRange(RandomAccessFile raf, long offset, long length)
		throws IOException {
	    FileChannel fileChannel = raf.getChannel();
	    fileChannel.position(offset);
	    while (length > 0) {
		buffer.clear();
		if (length < buffer.limit()) {
		    buffer.limit((int) length);
		}
		length -= fileChannel.read(buffer);

		if (buffer.hasRemaining()) {
		    throw new EOFException();
		}
		buffer.rewind();
		channel.write(buffer);
	    }
	}

	/**
	 * Writes a data file to the backup
	 * 
	 * @param file
	 *            the data file to back up
	 * @param raf
	 *            an open read stream to the file
	 */
	private void writeDataFile(SegmentFile file, RandomAccessFile raf)
		throws IOException {
	    long length = raf.length();

	    String fullname = file.getPath();
	    File fullnameFile = new File(fullname);
	    String origPath = fullnameFile.getParent();
	    String name = fullnameFile.getName();

	    ByteArrayOutputStream header = new ByteArrayOutputStream();
	    DataOutputStream data = new DataOutputStream(header);
	    data.write(1);
	    data.writeInt(file.getId());
	    data.writeLong(length);
	    data.writeBoolean(origPath != null);
	    if (origPath != null) {
		data.writeUTF(origPath);
	    }
	    data.writeUTF(name);
	    data.writeUTF(file.getSegment().getDatabase().getName());
	    data.writeUTF(file.getSegment().getSegmentId());

	    writeHeader(header);

	    copyRange(raf, 0, length);
	}

	/**
	 * Brings in all data files in the federation.
	 */
	public void writeDataFiles() throws IOException {
	    SegmentFile[] files = server.getDataFiles();
	    for (int i = 0; i < files.length; i++) {
		SegmentFile file = files[i];
		if (file != null) {
		    RandomAccessFile raf = file.openReadStream();
		    if (raf != null) {
			try {
			    writeDataFile(file, raf);
			} finally {
			    raf.close();
			}
		    }
		}
	    }
	}

	/**
	 * Writes a segment of the log to the backup
	 * 
	 * @param fileno
	 *            the log file number
	 * @param raf
	 *            an open read stream for that log file
	 * @param offset
	 *            the offset in the log file to start copying at
	 * @param length
	 *            the number of bytes to copy
	 */
	private void writeLogSegment(int fileno, RandomAccessFile raf,
		long offset, long length) throws IOException {
	    ByteArrayOutputStream header = new ByteArrayOutputStream();
	    DataOutputStream data = new DataOutputStream(header);
	    data.write(2);
	    data.writeInt(fileno);
	    data.writeLong(offset);
	    data.writeLong(length);

	    writeHeader(header);

	    copyRange(raf, offset, length);
	}

	/**
	 * Writes the portion of the log between the given LSNs to the backup.
	 * Both ends are expanded to page boundaries.
	 * 
	 * @param firstLogLSN
	 *            the first log LSN to back up
	 * @param lastLogLSN
	 *            the last log LSN to back up
	 */
	public void writeLogRange(long firstLogLSN, long lastLogLSN)
		throws IOException {
	    if (firstLogLSN == lastLogLSN) {
		// empty range: nothing to do
		return;
	    }

	    // Flushed first so the bytes up to lastLogLSN are in the log files before they are read
	    // back.
	    server.getLogManager().flushTo(lastLogLSN);

	    // The mask arithmetic needs a power-of-two page size. With 4096 the mask is 4095, so a
	    // first LSN of 0x1234 starts at 0x1000.
	    int pagesize = server.getPageSize() - 1;
	    long start = firstLogLSN & ~pagesize;

	    // The end is rounded up to the next page boundary, except that an LSN exactly 8 bytes into
	    // a page is cut back to that page's start. With 4096, 0x2008 ends at 0x2000, while 0x2010
	    // ends at 0x3000.
	    long end = (lastLogLSN & pagesize) == 8 ? lastLogLSN - 8
		    : (lastLogLSN + pagesize) & ~pagesize;
	    int startfile = TransactionLog.lsnToFileNumber(start);
	    int endfile = TransactionLog.lsnToFileNumber(end);
	    // The first file is copied from the start offset, the last up to the end offset, and any
	    // file in between whole. Empty pieces are skipped.
	    for (int fileno = startfile; fileno <= endfile; fileno++) {
		RandomAccessFile raf = server.getLogManager()
			.openReadFile(fileno);
		try {
		    long offset = fileno == startfile ? TransactionLog
			    .lsnToOffset(start) : 0;
		    long endoff = fileno == endfile ? (TransactionLog
			    .lsnToOffset(end)) : raf.length();
		    long length = endoff - offset;

		    if (length > 0) {
			writeLogSegment(fileno, raf, offset, length);
		    }
		} finally {
		    raf.close();
		}
	    }
	}

	/**
	 * Writes the current bootstrap file to the backup
	 */
	public void writeBootstrapFile() throws IOException {
	    RandomAccessFile bootstrapFile = server.getServerFile();

	    long length = bootstrapFile.length();

	    ByteArrayOutputStream header = new ByteArrayOutputStream();
	    DataOutputStream data = new DataOutputStream(header);
	    data.write(3);
	    data.writeLong(length);

	    writeHeader(header);

	    copyRange(bootstrapFile, 0, length);
	}

	/**
	 * Writes the trailer (last LSN and magic number) to the backup to
	 * signal the end.
	 * 
	 * @param lastLogLSN
	 *            the last log LSN to back up
	 */
	public void writeTrailer(long lastLogLSN) throws IOException {
	    buffer.clear();
	    buffer.putLong(lastLogLSN);
	    buffer.putLong(1214100207936000000L);
	    buffer.flip();
	    channel.write(buffer);
	}
    }

    /**
     * Makes a full or incremental backup on the provided channel.
     * 
     * @param options
     *            the backup options
     */
    public static void writeBackup(ServerCore server, WritableByteChannel out,
	    int options) throws IOException {
	// Bit 1 of options selects incremental, bit 2 skips log truncation, and bit 4 skips both
	// truncation and the checkpoint LSN update. Records go out as header, data files (full only),
	// log segments, bootstrap file, trailer. Restore stops reading records at the bootstrap file.
	BackupConfig config = new BackupConfig(server, out);

	long firstLogLSN, lastLogLSN;

	if ((options & 1) == 0) {
	    // full backup
	    // write out backup header
	    TransactionLog.CheckpointData checkpointData = server
		    .getLogManager().getCheckpointData();
	    config.writeBackupHeader(false, checkpointData.checkpointLsn);

	    // export all data files
	    config.writeDataFiles();

	    long oldestUndoLSN = server.getOldestUndoLsn();

	    // export beginning of log
	    firstLogLSN = Math.min(checkpointData.systemRedoLsn, oldestUndoLSN);
	} else {
	    // read last consistent state from checkpoint
	    firstLogLSN = server.getLogManager().readCheckpointLsn();

	    // A stored checkpoint LSN of 0 means no earlier backup has stored one.
	    if (firstLogLSN == 0) {
		// no full backup performed before
		throw new MinetraException(MinetraException.INVALID_PARAMETER,
			"Attempting incremental backup without preceding full backup");
	    }

	    // write out backup header
	    config.writeBackupHeader(true, firstLogLSN);
	}

	// The first pass runs without the monitor, so the bulk of the log is copied while writes
	// continue. The second pass under the monitor only adds what was logged meanwhile, so the
	// final log end and the bootstrap file match.
	lastLogLSN = server.getLogManager().getNextLsn();
	config.writeLogRange(firstLogLSN, lastLogLSN);

	// disable writes while adding final part of log and the bootstrap file
	synchronized (server.getMonitor()) {
	    // export part not yet logged
	    firstLogLSN = lastLogLSN;
	    lastLogLSN = server.getLogManager().getNextLsn();
	    config.writeLogRange(firstLogLSN, lastLogLSN);

	    config.writeBootstrapFile();
	}

	// The trailer carries the LSN up to which the log was copied; restore stores it at offset 8 of
	// minetra_checkpoint.log.
	config.writeTrailer(lastLogLSN);

	// Option 4 leaves both the log and the stored checkpoint LSN untouched. Otherwise lastLogLSN
	// becomes the start of the next incremental backup.
	if ((options & 4) == 0) {
	    if ((options & 2) == 0) {
		// truncate log
		long oldestUndoLSN = server.getOldestUndoLsn();
		TransactionLog.CheckpointData checkpointData = server
			.getLogManager().getCheckpointData();

		// truncate up to system redo LSN of last checkpoint, or
		// earliest undo LSN
		// of active transactions, whichever comes before
		long onlineLSN = Math.min(checkpointData.systemRedoLsn,
			oldestUndoLSN);

		// Truncation never passes lastLogLSN, so no log that this backup did not copy is deleted.
		long truncateLSN = Math.min(onlineLSN, lastLogLSN);

		server.getLogManager().deleteFilesBefore(truncateLSN);
	    }

	    // always write checkpoint for incremental backup
	    server.getLogManager().writeCheckpointLsn(lastLogLSN);

	}
    }

    /**
     * Encapsulates all state (both temporary and permanent) needed to restore a
     * backup.
     */
    private static final class RestoreConfig {

	/**
	 * The channel from which the backup is read.
	 */
	private final ReadableByteChannel channel;

	/**
	 * The reusable access buffer for reading backup file data.
	 */
	private final ByteBuffer buffer;

	/**
	 * The bootstrap file to restore to.
	 */
	private String bootstrapFile;

	/**
	 * The function to apply to transform the saved path to the restored
	 * path, or null if to keep them equal.
	 */
	private final PathMapper pathMapper;

	/**
	 * The restored path to the log directory.
	 */
	private String logPath;

	/**
	 * The actual log directory.
	 */
	private File logDir;

	/**
	 * The open minetra_checkpoint.log file. It is kept open until the
	 * restore completes.
	 */
	private RandomAccessFile checkpointFile;

	/**
	 * Contains the canonical paths of all data files restored so far or
	 * listed in the previous bootstrap file.
	 */
	private final Set<String> restoredFiles = new HashSet<String>();

	/**
	 * File for locking the bootstrap file during incremental restore (null
	 * if full is restored).
	 */
	private RandomAccessFile lockFile;

	/**
	 * The temporary lock being held on the bootstrap file.
	 */
	private FileLock fileLock;

	/**
	 * Creates a restore configuration with the given parameters.
	 */
	public RestoreConfig(ReadableByteChannel channel,
		String bootstrapFilename, PathMapper pathMapper) {
	    this.channel = channel;
	    this.bootstrapFile = bootstrapFilename;
	    this.buffer = ByteBuffer.allocateDirect(1 << 18);
	    this.pathMapper = pathMapper;
	}

	public void initialize() throws IOException {
	    DataInputStream header = readHeader();

	    long magic = header.readLong();
	    if (magic != 1214100207936000000L) {
		throw new MinetraException(MinetraException.INVALID_PARAMETER,
			"Invalid magic number in backup data, not a backup file");

	    }

	    int version = header.readInt();
	    if (version != 2) {
		throw new MinetraException(MinetraException.INVALID_PARAMETER,
			"Incompatible version number in backup data: expected 2 found "
				+ version);
	    }

	    // The page size is read only to step past it.
	    header.readInt(); // page size

	    boolean incremental = header.readBoolean();
	    long lsn = header.readLong();

	    String origBootstrap = header.readUTF();
	    String origLogPath = header.readUTF();
	    if (bootstrapFile == null) {
		bootstrapFile = origBootstrap;
	    }
	    // The log directory is mapped with no database name or segment id.
	    logPath = (pathMapper == null) ? origLogPath : pathMapper.getPath(
		    origLogPath, null, null);
	    logDir = resolvePath(logPath);

	    File bootstrapTarget = new File(bootstrapFile);
	    File checkpointLogFile = new File(logDir, "minetra_checkpoint.log");

	    if (incremental) {
		// for incremental restore, bootstrap file and
		// minetra_checkpoint.log must be present
		if (!bootstrapTarget.isFile()) {
		    throw new FileNotFoundException(bootstrapTarget
			    .getAbsolutePath());
		}
		if (!checkpointLogFile.isFile()) {
		    throw new FileNotFoundException(checkpointLogFile
			    .getAbsolutePath());
		}

		lockBootstrap(bootstrapTarget);
	    } else {
		// make sure that bootstrap file does not yet exist
		File bootstrapDir = resolvePath(null);
		if (bootstrapDir != null) {
		    bootstrapDir.mkdirs();
		}
		if (bootstrapTarget.exists()) {
		    throw new IOException("File " + bootstrapFile
			    + " already exists");
		}

		if (logDir != null) {
		    logDir.mkdirs();
		}
		// createNewFile refuses an existing file, so a full restore never writes over an earlier
		// checkpoint log.
		if (!checkpointLogFile.createNewFile()) {
		    throw new IOException("File "
			    + checkpointLogFile.getAbsolutePath()
			    + " already exists");
		}
	    }

	    checkpointFile = new RandomAccessFile(checkpointLogFile, "rw");

	    // minetra_checkpoint.log holds three longs: the checkpoint LSN at offset 0, the last
	    // restored LSN at 8, and a restore flag at 16. An incremental backup is accepted only when
	    // the flag is 1 and the stored last LSN equals the LSN it starts from, so increments must
	    // be applied in order onto the restore they continue.
	    if (incremental) {
		long restoreFlag = 0L;
		if (checkpointFile.length() >= 24) {
		    // minetra_checkpoint.log has written restoreFlag
		    checkpointFile.seek(16);
		    restoreFlag = checkpointFile.readLong();
		}
		if (restoreFlag != 1) {
		    throw new MinetraException(
			    MinetraException.INVALID_PARAMETER,
			    "Attempt to restore incremental backup at incorrect time, probably because a server was run "
				    + "on the federation after restoring the previous full or incremental backup");
		}
		checkpointFile.seek(8);
		long prevLSN = checkpointFile.readLong();

		if (lsn != prevLSN) {
		    throw new MinetraException(MinetraException.INVALID_PARAMETER,
			    "Attempt to restore incremental backup to incorrect federation");
		}
	    } else {
		// write the checkpoint LSN, clear the last LSN and set
		// restoreFlag
		checkpointFile.seek(0);
		// The last LSN stays 0 until finish writes it.
		checkpointFile.writeLong(lsn);
		checkpointFile.writeLong(0);
		checkpointFile.writeLong(1);
	    }
	}

	/**
	 * Determines the actual file for a restored path, relative to the
	 * directory of the bootstrap file.
	 */
	private File resolvePath(String path) {
	    // Relative paths resolve against the bootstrap file's directory, not the working
	    // directory. With bootstrap "fed/boot.xml", "data/a.db" becomes "fed/data/a.db"; absolute
	    // paths pass through unchanged.
	    if (path == null || path.equals("")) {
		return new File(bootstrapFile).getParentFile();
	    }

	    File pathfile = new File(path);
	    if (pathfile.isAbsolute()) {
		return pathfile;
	    }
	    File bsdir = new File(bootstrapFile).getParentFile();
	    return new File(bsdir, path);
	}

	/**
	 * Reads the specified bootstrap file, records the data files it lists,
	 * and locks it to prevent concurrent access.
	 */
	private void lockBootstrap(File file) throws IOException {
	    // The files collected here are deleted at the end unless the restored bootstrap file lists
	    // them again.
	    InputStream input = new FileInputStream(file);
	    try {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature(
			"http://xml.org/sax/features/external-general-entities",
			false);
		factory.setFeature(
			"http://xml.org/sax/features/external-parameter-entities",
			false);
		SAXParser parser = factory.newSAXParser();

		XMLReader reader = parser.getXMLReader();

		ContentHandler handler = new PreviousBootstrapHandler();

		reader.setContentHandler(handler);

		InputSource source = new InputSource(input);
		reader.parse(source);

	    } catch (SAXException e) {
		throw new MinetraException(MinetraException.BOOTSTRAP_FILE_ERROR, e, "parse error");
	    } catch (ParserConfigurationException e) {
		throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
	    } finally {
		input.close();
	    }

	    lockFile = new RandomAccessFile(file, "rw");
	    try {
		// Exclusive lock on the first byte. A lock held by another process gives null, one held in
		// this JVM throws OverlappingFileLockException, and both are reported as error 300.
		fileLock = lockFile.getChannel().tryLock(0L, 1L, false);
	    } catch (OverlappingFileLockException e) {
		throw new MinetraException(MinetraException.FEDERATION_ALREADY_OPEN, file.getAbsolutePath());
	    }
	    if (fileLock == null) {
		throw new MinetraException(MinetraException.FEDERATION_ALREADY_OPEN, file.getAbsolutePath());
	    }
	}

	/**
	 * Reads a chunk of up to 256KB from the backup file
	 * 
	 * @param length
	 *            the number of bytes left to read
	 */
	private int readChunk(long length) throws IOException {
	    // Reads exactly min(capacity, length) bytes, looping because a channel read may return
	    // fewer. The buffer is left at position 0 with its limit at that count, replacing whatever
	    // the previous chunk held.
	    int copy = (int) Math.min(buffer.capacity(), length);

	    buffer.rewind().limit(copy);
	    do {
		if (channel.read(buffer) < 0) {
		    throw new EOFException("Unexpected end of backup data");
		}
	    } while (buffer.hasRemaining());
	    buffer.rewind();

	    return copy;
	}

	/**
	 * Reads a header from the backup file, returning a stream for easy
	 * access to the data.
	 */
	public DataInputStream readHeader() throws IOException {
	    readChunk(4);
	    // The prefix counts itself, so 4 is taken off; the rest includes the padding, which the
	    // field reads ignore.
	    int length = buffer.getInt() - 4;

	    readChunk(length);
	    byte[] header = new byte[length];
	    buffer.get(header);

	    ByteArrayInputStream input = new ByteArrayInputStream(header);
	    return new DataInputStream(input);
	}

	/**
	 * Copies a range of bytes from the backup channel to an output file
	 * 
	 * @param raf
	 *            the file to which to write
	 * @param offset
	 *            the offset to start copying to
	 * @param length
	 *            the number of bytes to copy
	 */
	private void copyRange(RandomAccessFile raf, long offset, long length)
		throws IOException {
	    FileChannel fileChannel = raf.getChannel();
	    fileChannel.position(offset);
	    while (length > 0) {
		length -= readChunk(length);
		fileChannel.write(buffer);
	    }
	}

	/**
	 * Restores a data file from a full or incremental backup
	 */
	public void restoreFile(DataInputStream header) throws IOException {
	    // Fields are read in the order writeDataFile writes them; the file id is skipped.
	    header.readInt(); // file id
	    long length = header.readLong();
	    String origPath = header.readBoolean() ? header.readUTF() : null;
	    String name = header.readUTF();
	    String databaseName = header.readUTF();
	    String segmentId = header.readUTF();

	    String path = (pathMapper == null) ? origPath : pathMapper.getPath(
		    origPath, databaseName, segmentId);

	    String fullname = (path == null || path.equals("")) ? name : new File(path, name)
		    .getPath();
	    File file = resolvePath(fullname);

	    File dir = file.getParentFile();
	    if (dir != null) {
		dir.mkdirs();
	    }
	    // An existing file is never overwritten.
	    if (!file.createNewFile()) {
		throw new IOException("File " + file.getAbsolutePath()
			+ " already exists");
	    }

	    RandomAccessFile raf = new RandomAccessFile(file, "rw");
	    try {
		copyRange(raf, 0L, length);
	    } finally {
		raf.close();
	    }

	    // Canonical paths let the same file reached through different path spellings match the
	    // bootstrap entries.
	    restoredFiles.add(file.getCanonicalPath());
	}

	/**
	 * Restores a segment of the log of a full or incremental backup
	 */
	public void restoreLogSegment(DataInputStream header) throws IOException {
	    int fileno = header.readInt();
	    long offset = header.readLong();
	    long length = header.readLong();

	    String name = TransactionLog.fileNameFor(fileno);

	    File file = new File(logDir, name);

	    // Mode "rw" keeps existing content outside the copied range, so incremental segments
	    // extend log files left by an earlier restore.
	    RandomAccessFile raf = new RandomAccessFile(file, "rw");
	    try {
		copyRange(raf, offset, length);
	    } finally {
		raf.close();
	    }
	}

	/**
	 * Restores the bootstrap file of a full or incremental backup
	 */
	public void restoreBootstrap(DataInputStream header) throws IOException {
	    long length = header.readLong();
	    // The stream stops after length bytes, so the parser never consumes the trailer that
	    // follows.
	    InputStream input = new BootstrapInputStream(length);
	    // write directly to .new version of file; after all other files
	    // have been written, we'll rename this one.
	    File newfile = new File(bootstrapFile + ".new");
	    OutputStream output = new FileOutputStream(newfile);

	    try {
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		parserFactory.setFeature(
			"http://xml.org/sax/features/external-general-entities",
			false);
		parserFactory.setFeature(
			"http://xml.org/sax/features/external-parameter-entities",
			false);
		SAXParser parser = parserFactory.newSAXParser();
		XMLReader reader = parser.getXMLReader();
		XMLReader bootstrapReader = new BootstrapReader(reader);
		InputSource inputSource = new InputSource(input);
		Source source = new SAXSource(bootstrapReader, inputSource);
		Result result = new StreamResult(output);
		TransformerFactory transformerFactory = TransformerFactory
			.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.transform(source, result);
	    } catch (ParserConfigurationException e) {
		throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
	    } catch (TransformerException e) {
		throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
	    } catch (SAXException e) {
		throw new MinetraException(MinetraException.BOOTSTRAP_FILE_ERROR, e, "parse error");
	    } finally {
		output.close();
	    }

	    // delete data files that are not referenced by the restored
	    // bootstrap file
	    for (Iterator<String> it = restoredFiles.iterator(); it.hasNext();) {
		File file = new File((String) it.next());
		file.delete();
	    }

	    // Released before the rename so the bootstrap file is not held open while it is replaced.
	    releaseLock();

	    // replace the current bootstrap file by the new version

	    File currentfile = new File(bootstrapFile);
	    if (currentfile.isFile()) {
		File oldfile = new File(bootstrapFile + ".old");
		// An earlier ".old" is removed first because renameTo may fail when the target exists.
		oldfile.delete();
		if (!currentfile.renameTo(oldfile)) {
		    throw new IOException("Could not rename "
			    + currentfile.getAbsolutePath() + " to "
			    + oldfile.getAbsolutePath());
		}
	    }
	    if (!newfile.renameTo(currentfile)) {
		throw new IOException("Could not rename "
			+ newfile.getAbsolutePath() + " to "
			+ currentfile.getAbsolutePath());
	    }
	}

	/**
	 * Completes the restore by checking the trailer and writing the final
	 * LSN value
	 */
	public void finish() throws IOException {
	    // The trailer is 16 raw bytes, not a length-prefixed record. Its LSN becomes the stored
	    // last LSN that the next incremental backup must start from.
	    readChunk(16);
	    long lastLogLSN = buffer.getLong();
	    long magic = buffer.getLong();
	    if (magic != 1214100207936000000L) {
		throw new MinetraException(MinetraException.INVALID_PARAMETER,
			"Invalid magic number at end of backup data");
	    }
	    checkpointFile.seek(8);
	    checkpointFile.writeLong(lastLogLSN);
	}

	/**
	 * Releases the lock on the bootstrap file (if present).
	 */
	public void releaseLock() throws IOException {
	    if (fileLock != null) {
		// Fields are cleared before release so a second call, as from restore's finally block,
		// does nothing.
		FileLock lock = fileLock;
		fileLock = null;
		lock.release();
	    }
	    if (lockFile != null) {
		RandomAccessFile file = lockFile;
		lockFile = null;
		file.close();
	    }
	}

	/**
	 * Closes the checkpoint file (if open).
	 */
	public void closeCheckpoint() throws IOException {
	    if (checkpointFile != null) {
		checkpointFile.close();
		checkpointFile = null;
	    }
	}

	/**
	 * The filter which performs the actual rewrite of the bootstrap file.
	 */
	private final class BootstrapReader extends XMLFilterImpl {

	    /**
	     * Construct the bootstrap filter.
	     */
	    public BootstrapReader(XMLReader parent) {
		super(parent);
	    }

	    /**
	     * Performs the filtering on the file
	     */
	    public void startElement(String uri, String localName, String qName,
		    Attributes attrs) throws SAXException {
		// The log element gets the mapped log path.
		if (qName.equals("log")) {
		    attrs = withPath(attrs, logPath);
		} else if (qName.equals("file")) {
		    try {
			String origFullname = attrs.getValue("path");
			File origFullnameFile = new File(origFullname);
			String origPath = origFullnameFile.getParent();
			String name = origFullnameFile.getName();
			// databaseName and segmentId come from the database and segment elements seen before
			// this file element. A file element before any of them is mapped with nulls.
			String path = (pathMapper == null) ? origPath
				: pathMapper.getPath(origPath, databaseName,
					segmentId);

			String fullname = (path == null) ? name : new File(
				path, name).getPath();
			File file = resolvePath(fullname);
			// A listed file not present in the backup is created empty. Removing it from the set
			// keeps it from deletion.
			if (!restoredFiles.remove(file.getCanonicalPath())) {
			    File dir = file.getParentFile();
			    if (dir != null) {
				dir.mkdirs();
			    }
			    if (!file.createNewFile()) {
				throw new IOException("File "
					+ file.getAbsolutePath()
					+ " already exists");
			    }
			}
			// The mapped path is written as mapped, not as resolved against the bootstrap
			// directory.
			attrs = withPath(attrs, fullname);
		    } catch (IOException e) {
			throw new MinetraException(MinetraException.IO_ERROR, e);
		    }
		} else if (qName.equals("database")) {
		    databaseName = attrs.getValue("name");
		} else if (qName.equals("segment")) {
		    segmentId = attrs.getValue("id");
		}

		getContentHandler().startElement(uri, localName, qName, attrs);
	    }

	    private Attributes withPath(Attributes attrs, String path) {
		AttributesImpl impl = new AttributesImpl(attrs);
		int index = impl.getIndex("path");
		if (index == -1) {
		    throw new MinetraException(MinetraException.BOOTSTRAP_FILE_ERROR, "No path attribute found");
		}
		impl.setValue(index, path);
		return impl;
	    }

	    /**
	     * The database name for the segment currently being processed (used
	     * for mapping data file paths).
	     */
	    private String databaseName;

	    /**
	     * The segment id for the segment currently being processed (used for
	     * mapping data file paths).
	     */
	    private String segmentId;

	}

	/**
	 * The input stream used to read the bootstrap file from the backup, in
	 * order to transform it. It simply reads until the desired number of
	 * bytes has been read.
	 */
	private final class BootstrapInputStream extends InputStream {
	    /**
	     * The number of bytes still left to be read
	     */
	    private long remaining;

	    /**
	     * Creates a bootstrap input stream.
	     */
	    public BootstrapInputStream(long len) throws IOException {
		remaining = len;
		// Limit 0 marks the buffer empty so fillBuffer reads the first chunk. The stream shares
		// the buffer with RestoreConfig, so nothing else may read the channel until it is
		// consumed.
		buffer.limit(0);
		fillBuffer();
	    }

	    /**
	     * Reads a chunk of data into the read buffer if none is present. The
	     * caller is assumed to be working on the buffer.
	     * 
	     * @return true if something was read and false if there is nothing
	     *         left to read.
	     */
	    private boolean fillBuffer() throws IOException {
		if (buffer.hasRemaining()) {
		    return true;
		} else if (remaining <= 0) {
		    return false;
		} else {
		    remaining -= readChunk(remaining);
		    return true;
		}
	    }

	    public int read() throws IOException {
		if (!fillBuffer()) {
		    return -1;
		}
		// Masked to 0..255 so a byte 0xff is not mistaken for -1.
		return buffer.get() & 0xff;
	    }

	    public int read(byte[] b, int off, int len) throws IOException {
		if (off < 0 || off > b.length || len < 0
			|| off + len > b.length || off + len < 0) {
		    throw new IndexOutOfBoundsException();
		} else if (len == 0) {
		    return 0;
		}
		if (!fillBuffer()) {
		    return -1;
		}
		int copy = Math.min(len, buffer.remaining());
		buffer.get(b, off, copy);
		return copy;
	    }

	    public int available() {
		return buffer.remaining();
	    }

	}

	/**
	 * A lightweight handler which just obtains the files that are present in
	 * the previous bootstrap file.
	 */
	private final class PreviousBootstrapHandler extends DefaultHandler {

	    public void startElement(String uri, String localName, String qName,
		    Attributes attrs) {
		if (qName.equals("file")) {
		    try {
			String fullname = attrs.getValue("path");
			File file = resolvePath(fullname);
			// Every file listed in the previous bootstrap file must exist.
			if (!file.isFile()) {
			    throw new FileNotFoundException(file
				    .getAbsolutePath());
			}
			restoredFiles.add(file.getCanonicalPath());
		    } catch (IOException e) {
			throw new MinetraException(MinetraException.IO_ERROR, e);
		    }
		}
	    }
	}
    }

    public static void restore(ReadableByteChannel in,
	    String bootstrapFilename, PathMapper mapper) throws IOException {
	RestoreConfig config = new RestoreConfig(in, bootstrapFilename, mapper);

	try {
	    config.initialize();

	    // Records are read until the bootstrap file record, type 3; an unknown type aborts.
	    while (true) {
		DataInputStream header = config.readHeader();

		int type = header.readUnsignedByte();
		switch (type) {
		case 1: // data file
		    config.restoreFile(header);
		    break;
		case 2: // log file segment
		    config.restoreLogSegment(header);
		    break;
		case 3: // bootstrap file -- this is last file, even before the
			// lastLogLSN
		    config.restoreBootstrap(header);
		    break;
		default:
		    throw new IOException("Unexpected file type " + type
			    + " in backup data");
		}

		// bootstrap file is the last file, so break out of the loop
		if (type == 3) {
		    break;
		}
	    }

	    config.finish();
	} finally {
	    // Runs on failure too, so the checkpoint file is closed and the bootstrap lock released.
	    config.closeCheckpoint();
	    config.releaseLock();
	}
    }

    /**
     * An in-memory pipe: backup writes into it on the calling thread, and restore reads from it on
     * its own thread. Data moves straight from the writer's buffer to the reader's under this
     * object's monitor; nothing is buffered here.
     */
    private static class Replicator implements Runnable, ByteChannel {

	private final String bootstrapFile;
	private final PathMapper pathMapper;

	private ByteBuffer pendingWrite;
	private ByteBuffer pendingRead;

	private boolean closed;
	private boolean finished;
	private Throwable error;

	public Replicator(String bootstrapFilename, PathMapper mapper) {
	    bootstrapFile = bootstrapFilename;
	    pathMapper = mapper;
	}

	public void run() {
	    try {
		BackupRestore.restore(this, bootstrapFile, pathMapper);
	    } catch (Throwable t) {
		// remember exception for later
		error = t;
	    } finally {
		// Runs however restore ends, so a blocked writer is always woken.
		markClosed();
	    }
	}

	/**
	 * Callers must hold the monitor because of notify. At most dst.remaining() bytes move; src's
	 * limit is narrowed and then restored so the rest stays for the next read.
	 */
	private void transfer(ByteBuffer src, ByteBuffer dst) {
	    int dstbytes = dst.remaining();
	    if (src.remaining() <= dstbytes) {
		dst.put(src);
	    } else {
		int limit = src.limit();
		src.limit(src.position() + dstbytes);
		dst.put(src);
		src.limit(limit);
	    }
	    notify();
	}

	/**
	 * May return 0 after a wakeup that brought no data; readChunk loops until its chunk is full.
	 */
	public synchronized int read(ByteBuffer dst) throws IOException {
	    int oldposition = dst.position();

	    if (pendingWrite != null) {
		transfer(pendingWrite, dst);
	    } else {
		// signal EOF once all data has been sent
		if (finished) {
		    // -1 only after markFinished, and only once no write is pending.
		    return -1;
		}

		pendingRead = dst;
		try {
		    wait();
		} catch (InterruptedException ie) {
		    InterruptedIOException iioe = new InterruptedIOException();
		    iioe.initCause(ie);
		    throw iioe;
		} finally {
		    pendingRead = null;
		}
	    }

	    return dst.position() - oldposition;
	}

	public synchronized int write(ByteBuffer src) throws IOException {
	    int bytes = src.remaining();

	    if (pendingRead != null) {
		transfer(src, pendingRead);
	    }
	    // Blocks until the reader has drained src. If the restore thread has ended, this throws
	    // ClosedChannelException with its error as cause, so the backup does not wait forever.
	    while (src.hasRemaining()) {
		if (closed) {
		    ClosedChannelException cce = new ClosedChannelException();
		    if (error != null) {
			cce.initCause(error);
		    }
		    throw cce;
		}

		pendingWrite = src;
		try {
		    wait();
		} catch (InterruptedException ie) {
		    InterruptedIOException iioe = new InterruptedIOException();
		    iioe.initCause(ie);
		    throw iioe;
		} finally {
		    pendingWrite = null;
		}
	    }
	    return bytes;
	}

	private synchronized void markClosed() {
	    closed = true;
	    notify();
	}

	public synchronized void markFinished() {
	    finished = true;
	    notify();
	}

	/**
	 * Not synchronized; read only after the thread is joined, which makes the write visible.
	 */
	public Throwable getError() {
	    return error;
	}

	/**
	 * Neither method is expected to be called; calling one is treated as an error.
	 */
	public void close() {
	    throw new MinetraException(
		    MinetraException.INTERNAL_ERROR,
		    "Do not expect Replicator.close() to be called");
	}

	public boolean isOpen() {
	    throw new MinetraException(
		    MinetraException.INTERNAL_ERROR,
		    "Do not expect Replicator.isOpen() to be called");
	}

    }

    public static void replicate(AbstractSession session,
	    String bootstrapFilename, PathMapper mapper) {
	Replicator replicator = new Replicator(bootstrapFilename, mapper);

	Thread thread = new Thread(session.getThreadGroup(), replicator,
		"replicator thread");
	thread.start();

	try {
	    // Option 4 leaves the source log and its stored checkpoint LSN unchanged.
	    session.getDatabaseManager().backup(replicator, 4);
	} finally {
	    // Run in finally so the reader sees end of data even if the backup throws.
	    replicator.markFinished();
	}

	boolean interrupted = false;
	// join is retried until it completes, and the interrupt status is restored afterwards.
	while (true) {
	    try {
		thread.join();
		break;
	    } catch (InterruptedException ie) {
		interrupted = true;
	    }
	}
	if (interrupted) {
	    Thread.currentThread().interrupt();
	}

	Throwable throwable = replicator.getError();
	if (throwable != null) {
	    // the restore in the replicator thread failed
	    throw new MinetraException(MinetraException.IO_ERROR, throwable);
	}
    }
}
