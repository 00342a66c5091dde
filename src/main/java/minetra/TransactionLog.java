package minetra;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each log file is a sequence of pages of pageSize bytes. Every page starts with an 8-byte page
 * LSN: the LSN of the latest record that has bytes on that page. Records follow as a 4-byte length
 * and the record bytes, and a record may run on over several pages. A length field never crosses a
 * page: when fewer than 4 bytes remain after a record, the next record starts after the next page
 * LSN. Monitors are taken in the order this, buffer, fileLock.
 */
public final class TransactionLog {

    /** The server that owns this transaction log. */
    private final ServerCore server;

    /** The file I/O page/buffer size. */
    private final int pageSize;

    /**
     * The in-memory log buffer. Log records are inserted into the buffer as they are generated,
     * and written to the current log file when forcing changes, or when the buffer is full.
     *
     * Reads near the tail of the log are served from this buffer when possible. Operations that
     * use the buffer must have the buffer monitor locked.
     */
    private final ByteBuffer buffer = ByteBuffer.allocateDirect(256 * 1024);

    /* Fields that are interesting to replication (always updated under monitor for buffer): */

    /** LSN of the first byte currently in the in-memory buffer. */
    private long bufferStart;

    /** Offset in the buffer up to which the data has been written to the log file. */
    private int bufferOffset;

    /** Set while the transaction log is suspended. */
    private boolean suspended;

    /** The LSN of the first log record that's after the last log flush to disk.
     * All log records with lower LSNs are guaranteed to be flushed to disk.
     */
    private long firstNonForcedLsn;

    /* Log file management */

    /** The file number that is associated with the current output file. */
    private int currentFileno;

    /** The current log file that is being written. */
    private RandomAccessFile currentFile;

    /** Monitor object to protect the TL files from concurrent close (and force) operations. */
    private final Object fileLock = new Object();

    /** The most recent time we switched to a new log file. */
    private long lastFileSwitchTime;

    /** A cache with files that are open for reading. */
    private final ReadFileCache readFileCache = new ReadFileCache();

    /** The directory used as the home directory for this transaction log. All files reside here. */
    private final File directory;

    /** Flag that indicates whether a checkpoint needs to be written. */
    private boolean checkpointPending;

    /**
     * The checkpoint file for the transaction log. It holds the LSN of the most recent
     * checkpoint record at offset 0.
     */
    private final RandomAccessFile checkpointFile;

    /**
     * Offset of the second LSN slot inside the checkpoint file.
     */
    private static final int CHECKPOINTFILE_LSN_OFFSET = 8;

    /**
     * The background thread that writes checkpoints.
     */
    private Checkpointer checkpointer;

    /**
     * The LSNs of the most recent checkpoint.
     */
    private final CheckpointData checkpointData = new CheckpointData();

    /** The first log file that we should not delete during normal operations. */
    private int oldestFileno;

    /** The logger for this class. */
    private static final Logger logger = Logger.getLogger(TransactionLog.class.getName());

    /**
     * Log file size below which we never switch to a new log file.
     */
    private static final int MAX_ORDERED_FILESIZE = 16 * 1024 * 1024;

    /**
     * Log file size from which we switch to a new log file regardless of the time since the last switch.
     */
    private static final long RECOMMENDED_FILESIZE = 255L * 16 * 1024 * 1024;

    /**
     * Minimum time between two log file switches while the file is smaller than
     * {@link #RECOMMENDED_FILESIZE}.
     */
    private static final long SWITCH_FILE_INTERVAL = 10 * 60 * 1000;

    /**
     * Creates a transaction log for the specified server.
     *
     * @param server the server that owns this log
     * @param directory the home directory of the log
     */
    public TransactionLog(final ServerCore server, final File directory) {
        this.server = server;
        // All page arithmetic below assumes this is a power of two.
        this.pageSize = server.getPageSize();
        this.directory = directory;
        final File cpf = new File(this.directory, "minetra_checkpoint.log");
        // The checkpoint file must already exist; create makes it.
        if (!cpf.isFile()) {
            throw new MinetraException(MinetraException.FILE_NOT_FOUND, cpf.getAbsolutePath() + " (not a regular file)");
        }
        try {
            // rwd mode writes every change to the file content synchronously to the device.
            checkpointFile = new RandomAccessFile(cpf, "rwd");
        }
        catch (final FileNotFoundException e) {
            throw new MinetraException(MinetraException.FILE_NOT_FOUND, cpf.getAbsolutePath());
        }
    }

    /**
     * Writes a long value to a RandomAccessFile.
     *
     * @param file the file to write to
     * @param v the long value.
     * @throws IOException if a file input/output error occurs
     */
    private static void writeLong(final RandomAccessFile file, final long v) throws IOException {
        final byte[] buf = new byte[8];
        PageHandle.writeLong(buf, 0, v);
        file.write(buf);
    }

    /**
     * Reads a long value from a RandomAccessFile.
     *
     * @param file the file to read from
     * @return long the long value.
     * @throws IOException if a file input/output error occurs
     */
    private static long readLong(final RandomAccessFile file) throws IOException {
        final byte[] buf = new byte[8];
        final int bytes = file.read(buf);
        // A short read counts as end of file; at end of file read returns -1, which shows in the
        // message.
        if (bytes < 8) {
            throw new EOFException("Expected 8 bytes, found " + bytes);
        }
        return PageHandle.readLong(buf, 0);
    }

    /** Recovers the server state to a known good state from the transaction log.
     *
     * <p>Reads the checkpoint record to find the system redo LSN. Replays the
     * log records from there on in a redo-only mode. During this the
     * creation of transaction objects is also done.
     *
     * @param transactions the table of recovered transactions
     * @param mapper the path mapper used when replaying bootstrap records
     * @return the largest transaction id that we found in the log (zero if none found)
     */
    public long recover(final HashMap<Long, TransactionSession> transactions, final MinetraFederationFactoryIf.PathMapper mapper) {
        try {
            checkpointFile.seek(16);
            writeLong(checkpointFile, 0);
            // Offset 0 of the checkpoint file holds the LSN of the latest checkpoint record.
            // writeCheckpoint writes it, and create writes the first one.
            checkpointFile.seek(0);
            final long checkpointLSN = readLong(checkpointFile);

            this.checkpointData.checkpointLsn = checkpointLSN;
            final byte[] cpRec = readRecordFromFile(checkpointLSN);
            // A checkpoint record is type byte 1, the system redo LSN at bytes 1-8, then 24-byte
            // entries of transaction id, oldest undo LSN and most recent LSN from byte 9. Example:
            // a 57-byte record lists two transactions.
            int type = PageHandle.readUnsignedByte(cpRec, 0);
            if (type != 1) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Checkpoint record corrupt (type = " + type + ")");
            }
            final long systemRedoLSN = PageHandle.readLong(cpRec, 1);
            if (systemRedoLSN > checkpointLSN) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                    "Checkpoint record corrupt (systemRedoLSN = " + Long.toHexString(systemRedoLSN) + " checkpointLSN = " + Long.toHexString(checkpointLSN) + ")");
            }
            this.checkpointData.systemRedoLsn = systemRedoLSN;

            // Insert the transactions that are listed in the checkpoint record.

            long largestTransactionId = 0;
            for (int offset = 9; offset < cpRec.length; offset += 8 + 8 + 8) {
                final long id = PageHandle.readLong(cpRec, offset);
                assert id != 0;
                final long oldestUndoLSN = PageHandle.readLong(cpRec, offset + 8);
                final long mostRecentLSN = PageHandle.readLong(cpRec, offset + 16);
                if (id > largestTransactionId) {
                    largestTransactionId = id;
                }
                final TransactionSession session = new TransactionSession(this.server, id,
                        oldestUndoLSN, mostRecentLSN);
                transactions.put(new Long(id), session);
            }

            // Process all log records after the system redo LSN. Store the (temporary)
            // transaction states in a hash map.

            bufferStart = systemRedoLSN;
            // Long.MAX_VALUE makes flushTo treat every LSN below it as already forced while the
            // log is replayed.
            firstNonForcedLsn = Long.MAX_VALUE;
            final RecoveryLogReader reader = new RecoveryLogReader(systemRedoLSN);
            long reclsn = 0;
            byte[] rec;
            // Records of type 1 and 17 carry no transaction id; every other type has its id at
            // bytes 1-8. A transaction first seen here starts with this record as both its oldest
            // undo and most recent LSN. One whose record ends it is removed, so the map ends up
            // holding only unfinished transactions.
            while ((rec = reader.readRecord()) != null) {
                reclsn = reader.getRecordLsn();
                type = PageHandle.readUnsignedByte(rec, 0);
                switch (type) {
                    case 1:
                        // Skipped, since we already read the checkpoint record above
                        break;

                    case 17:
                        BootstrapRecord.replay(this.server, rec, mapper);
                        break;

                    default: {
                        final long id = PageHandle.readLong(rec, 1);
                        final Long idObj = new Long(id);

                        TransactionSession session = transactions.get(idObj);
                        if (session == null) {
                            if (id > largestTransactionId) {
                                largestTransactionId = id;
                            }
                            session = new TransactionSession(this.server, id, reclsn, reclsn);
                            transactions.put(idObj, session);
                        }
                        final boolean end = session.redoLogRecord(reclsn, rec);
                        if (end) {
                            transactions.remove(idObj);
                        }
                        break;
                    }
                }
            }

            // Obtain the first LSN that was not written to the log.
            // Align down to get the position of the page with that log record.

            if (reclsn == 0) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                        "Log corrupt: no log records seen, checkpointLSN = " + Long.toHexString(checkpointLSN) + ")");
            }
            // After readRecord returns null, getRecordLsn is the end of the log, where the next
            // record goes, while reclsn is still the last record read. The end must lie past the
            // checkpoint record, which the reader passed on its way.
            this.firstNonForcedLsn = reader.getRecordLsn();
            if (this.firstNonForcedLsn <= checkpointLSN) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                    "Log corrupt (firstNonForcedLSN = " + Long.toHexString(this.firstNonForcedLsn)
                            + " checkpointLSN = " + Long.toHexString(checkpointLSN) + ")");
            }
            // The buffer restarts at the tail page. Example with 4096-byte pages: end LSN
            // 0x0000000200003064 gives bufferStart 0x0000000200003000 and bufferOffset 0x64 = 100.
            this.bufferStart = alignDown(this.firstNonForcedLsn);
            this.bufferOffset = (int) (this.firstNonForcedLsn - this.bufferStart);

            this.buffer.clear();
            this.currentFileno = lsnToFileNumber(this.firstNonForcedLsn);
            final File file = fileFor(this.currentFileno);
            this.currentFile = new RandomAccessFile(file, "rw");

            // Force the log file to disk before writing to it.

            this.currentFile.getChannel().force(true);

            final long pos = lsnToOffset(this.bufferStart);
            // An offset of at most 8 means the end lies right after the tail page's page LSN; no
            // record can start earlier on a page, hence the assert.
            if (this.bufferOffset <= 8) {
                assert this.bufferOffset == 8 : this.bufferOffset;
                // Only the page LSN precedes the end of the log: start with an empty page
                // and cut the file off at the start of that page.
                this.bufferOffset = 0;
                this.buffer.putLong(0L);
                // Cutting at the page start drops anything past the end of the log. With
                // bufferOffset 0, the next flush writes this page in full.
                this.currentFile.setLength(pos);
            }
            else {
                // Reload the partially written page into the buffer.

                this.buffer.limit(this.bufferOffset);
                // The limit makes the read fill exactly bufferOffset bytes from buffer index 0,
                // which leaves the position where the next record goes. A single read returning
                // fewer bytes is treated as an error.
                final int bytes = this.currentFile.getChannel().read(this.buffer, pos);
                this.buffer.limit(this.buffer.capacity());
                if (bytes < this.bufferOffset) {
                    throw new IOException("Reading " + this.bufferOffset + " bytes at lsn " + this.bufferStart + " found only " + bytes);
                }
                // Stamp the page LSN and cut the file off after this page
                this.buffer.putLong(0, reclsn);
                // The page LSN becomes the last record replayed, and the file keeps exactly this
                // page; any later bytes are discarded.
                this.currentFile.setLength(pos + this.pageSize);
            }

            return largestTransactionId;
        }
        catch (final IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    /**
     * Rolls back all transactions in the map.
     *
     * @param transactions the table of transactions
     */
    public void rollbackAll(final HashMap<Long, TransactionSession> transactions) {
        final Iterator<TransactionSession> i = transactions.values().iterator();
        while (i.hasNext()) {
            final TransactionSession session = i.next();
            session.rollback();
        }
    }

    /**
     * Starts the checkpointer thread.
     */
    public void startCheckpointer() {
        this.checkpointer = new Checkpointer();
        this.checkpointer.setDaemon(true);
        this.checkpointer.start();
    }

    /**
     * Asks the checkpointer to stop and waits until the checkpointer thread has terminated.
     * This method does nothing if no checkpointer is active.
     */
    public void stopCheckpointer() {
        if (this.checkpointer == null) {
            return;
        }
        this.checkpointer.requestStop();
        boolean interrupted = false;
        // join is retried until the thread has really ended. An interrupt meanwhile is remembered
        // and restored afterwards, so the caller still sees it.
        for (;;) {
            try {
                this.checkpointer.join();
                break;
            }
            catch (final InterruptedException ie) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Asks the checkpointer thread to stop, without waiting for it to terminate.
     * This method does nothing if no checkpointer is active.
     */
    public void requestCheckpoint() {
        if (this.checkpointer == null) {
            return;
        }
        this.checkpointer.requestStop();
    }

    /**
     * Closes the current log file, the checkpoint file and all cached read files.
     *
     * @throws IOException if a file cannot be closed
     */
    public void closeFiles() throws IOException {
        this.currentFile.close();
        this.checkpointFile.close();
        this.readFileCache.closeAll();
    }

    /*
     * Definition of the transaction log and related LSN utility methods.
     *
     * The LSN is a 64 bit value that is built up from:
     *
     *     1) a 32 bit file number in its most significant bits, and
     *     2) a 32 bit offset in the least significant bits. This offset includes the space
     *        reserved for the page LSNs.
     */

    /**
     * Extracts the file number (the 32 most significant bits) from the LSN.
     */
    public static int lsnToFileNumber(final long lsn) {
        return (int) (lsn >>> 32);
    }

    /**
     * Returns the filename for the log file numbered fileno.
     */
    public static String fileNameFor(int fileno) {
        assert fileno >= 0;
        final char[] name = new char[] { 'm', 'i', 'n', 'e', 't', 'r', 'a', '_', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '.', 'l', 'o', 'g' };
        int pos = 17;
        while (fileno > 0) {
            final int newfileno = fileno / 10;
            final int remain = fileno - newfileno * 10;
            name[pos--] = (char) ('0' + remain);
            fileno = newfileno;
        }
        return new String(name);
    }

    /**
     * Creates a file reference to the log file that is numbered {@code fileno}.
     */
    private File fileFor(final int fileno) {
        final String name = fileNameFor(fileno);
        return new File(this.directory, name);
    }

    /**
     * Opens the log file that is numbered {@code fileno} for reading. If it is the current
     * output file, the in-memory buffer is written to it first.
     */
    public RandomAccessFile openReadFile(final int fileno) throws IOException {
        // Writes the buffered data without forcing it, so a reader of the current file sees every
        // record appended so far.
        if (fileno == currentFileno) {
            // Write the buffered log data to the current file.
            synchronized (buffer) {
                flushBuffer();
            }
        }
        final File file = fileFor(fileno);
        return new RandomAccessFile(file, "r");
    }

    /**
     * Extracts the offset field from the LSN.
     */
    public static long lsnToOffset(final long lsn) {
        // Example: 0x0000000300001008 gives offset 0x1008 in file 3. The offset is limited to 32
        // bits, so a log file cannot grow past 4 GiB without its offsets spilling into the file
        // number.
        return lsn & 0xffffffffL;
    }

    /**
     * Aligns the integer {@code n} to the page size that is used by the transaction log.
     * Note that this code assumes the page size is a power of 2.
     */
    private int alignDownInt(final int n) {
        // Example with 4096-byte pages: 5000 becomes 4096, and 4096 stays 4096.
        return n & ~(this.pageSize - 1);
    }

    /**
     * Aligns the integer {@code n} up to the page size that is used by the transaction log.
     * Note that this code assumes the page size is a power of 2.
     */
    private int alignUpInt(final int n) {
        // Example with 4096-byte pages: 5000 becomes 8192. A value already on a page boundary is
        // returned unchanged, which appendRecord relies on to detect a length field ending exactly at a
        // page end.
        return alignDownInt(n + (this.pageSize - 1));
    }

    /**
     * Aligns the long {@code n} to the page size that is used by the transaction log.
     * Note that this code assumes the page size is a power of 2.
     */
    private long alignDown(final long n) {
        // The int mask is sign-extended when widened to long, so its upper 32 bits are all ones
        // and the file number part of an LSN is kept. Example with 4096-byte pages:
        // 0x0000000300001234 becomes 0x0000000300001000.
        return n & ~(this.pageSize - 1);
    }

    /**
     * Aligns the long {@code n} up to the next multiple of the page size used by the transaction log.
     * Note that this code assumes the page size is a power of 2.
     */
    private long alignUp(final long n) {
        return alignDown(n + (this.pageSize - 1));
    }

    /*
     * Writing log records.
     */

    /**
     * Writes the in-memory buffer to the current log file, from the page containing the
     * last written offset up to the end of the page containing the buffer position.
     * The buffer position and start are left unchanged.
     */
    private void flushBuffer() {
        final int oldpos = this.buffer.position();

        // Calculate the range to write to underlying TL file

        final int start = alignDownInt(this.bufferOffset);
        final int end = alignUpInt(oldpos);
        final long filePos = lsnToOffset(this.bufferStart + start);
        this.buffer.position(start);
        this.buffer.limit(end);

        try {
            this.currentFile.seek(filePos);
            // Write the buffer bytes to the underlying TL file
            this.currentFile.getChannel().write(this.buffer);
        }
        catch (final IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
        finally {
            // Restores the append position and the full limit even when the write fails, since
            // appends and reads index the whole buffer.
            this.buffer.position(oldpos);
            this.buffer.limit(this.buffer.capacity());
        }

        // Everything up to the current position has now been written.

        this.bufferOffset = oldpos;
        // Tells the checkpointer that the log has grown since its last checkpoint.
        this.checkpointPending = true;
    }

    /**
     * If forced or if the buffer is full, writes the buffer to the log file and starts
     * a new buffer after it. Then reserves room for the page LSN at the buffer position.
     *
     * @param force flush even if the buffer is not yet full
     */
    private void flushAndReset(final boolean force) {
        // Callers reach here only with the position on a page boundary, so the put below reserves
        // the page LSN slot of a new page.
        if (force || !this.buffer.hasRemaining()) {
            flushBuffer();
            this.bufferOffset = 0;
            // bufferStart moves by the written span rounded up to whole pages, which keeps it page
            // aligned.
            this.bufferStart += alignUpInt(this.buffer.position());
            this.buffer.clear();
        }
        this.buffer.putLong(0L);
    }

    /**
     * Switches to a new output log file. The current log writing buffer is flushed
     * to the old log file, and then the old log file is forced to disk.
     *
     * Called under buffer monitor.
     */
    private void switchFile() {
        RandomAccessFile newOutputFile = null;

        try {
            final int newOutputFileNumber = this.currentFileno + 1;

            // Make sure that the log file after the new one exists.

            final File nextFile = fileFor(newOutputFileNumber + 1);
            // Keeps an empty file one number beyond the current one, as create does for files 0
            // and 1. RecoveryLogReader.advanceFile treats a zero-length next file as the end of
            // the log.
            nextFile.createNewFile();

            final File file = fileFor(newOutputFileNumber);
            // The new file is opened before the buffer is flushed, so an open failure leaves the
            // log on the old file with its buffer untouched.
            newOutputFile = new RandomAccessFile(file, "rw");
            flushAndReset(true);

            // Force the old file to disk, then switch over to the new file.

            synchronized (this.fileLock) {
                // Forcing and closing the old file under fileLock keeps flushTo and forceToDisk
                // from forcing a channel while it is being closed. The version tracker is reset
                // before the force and committed after it, the same bracket flushTo uses.
                final LsnTracker wct = this.server.getVersionTracker();
                wct.resetPending();
                this.currentFile.getChannel().force(false);
                wct.commitPending();
                this.currentFile.close();
                this.currentFile = newOutputFile;
            }

            // The buffer now starts at the beginning of the new file.

            this.bufferStart = (long) newOutputFileNumber << 32;

            // flushAndReset already left the 8-byte page LSN slot at position 8, so with
            // bufferStart at the new file's start, the first record gets offset 8. Example: file 5
            // gives LSN 0x0000000500000008.
            this.currentFileno = newOutputFileNumber;
        }
        catch (final IOException e) {
            if (newOutputFile != null) {
                try {
                    newOutputFile.close();
                }
                catch (final IOException dummy) {
                }
            }
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    /**
     * Switches over to a new output file, if the time is right. This code is called before
     * every log record that is written, but most of the time, it will perform just
     * a single arithmetic operation.
     *
     * After a switch, this method also advances the {@link #firstNonForcedLsn} variable.
     */
    private void maybeSwitchFile() {
        synchronized (this.buffer) {
            waitWhileSuspended();

            // fileSize counts the bytes before the buffer window, so it grows only when the buffer
            // fills or is flushed with a reset.
            final long fileSize = this.bufferStart - ((long) this.currentFileno << 32);
            // Files stay at least 16 MiB. Past that, a switch happens at most every 600000 ms (ten
            // minutes) until the file reaches 255 * 16 MiB = 4080 MiB. From then on the next
            // record always starts a new file, keeping offsets under the 4 GiB of the 32-bit
            // offset field.
            if (fileSize < MAX_ORDERED_FILESIZE) {
                // The current file is small enough. We will usually stop here.
                return;
            }

            final long now = System.currentTimeMillis();
            if (fileSize < RECOMMENDED_FILESIZE && now - this.lastFileSwitchTime < SWITCH_FILE_INTERVAL) {
                // We've recently started a new file, so keep using this one.
                return;
            }

            switchFile();
            this.lastFileSwitchTime = now;
        }

        // The "switchFile" call above won't have updated the firstNonForcedLsn. To do so, we have
        // to acquire the wider TL monitor. This is safe since we only advance its value.
        final long newFirstNonForcedLSN = (long) this.currentFileno << 32;
        // This monitor is taken only after the buffer monitor is released: flushTo holds this and
        // then takes the buffer, so nesting them the other way round could deadlock. The value is
        // the start of the new file and is only ever raised; notifyAll wakes
        // readReplicationChunk.
        synchronized (this) {
            if (newFirstNonForcedLSN > this.firstNonForcedLsn) {
                this.firstNonForcedLsn = newFirstNonForcedLSN;
                notifyAll();
            }
        }
    }

    /**
     * Appends a record to the transaction log and returns its LSN.
     *
     * @param record the bytes of the log record
     * @param length the number of bytes of the record to append
     * @return the lsn of the log record
     */
    public long appendRecord(final byte[] record, final int length) {
        // Replicas fill the log with writeReplicated instead.
        assert !this.server.isReplicated();
        assert length > 0;

        // This should be a rare event. It updates the firstNonForcedLsn.
        maybeSwitchFile();

        try {
            synchronized (this.buffer) {
                // A record is its int length followed by its data, possibly spread over several
                // pages. Every page starts with a page LSN: the LSN of the last record that was
                // written to that page.

                final long lsn = this.bufferStart + this.buffer.position();

                // Write the length of the record to be written.

                buffer.putInt(length);

                // End of the page that holds the length field.

                int pageEnd = alignUpInt(this.buffer.position());

                // The length field ended exactly at the end of a page.

                if (this.buffer.position() >= pageEnd) {
                    // The page that holds only the length still gets this record's LSN as its page
                    // LSN, so readers see that a record starts there.
                    assert this.buffer.position() == pageEnd;
                    final int pageStart = pageEnd - this.pageSize;
                    this.buffer.putLong(pageStart, lsn);
                    flushAndReset(false);
                }
                // Every page the record touches is stamped with its LSN. Example with 4096-byte
                // pages and a 300-byte record at offset 4000: the length takes 4000-4003, 92 bytes
                // fill 4004-4095, the next page LSN takes 4096-4103, and the last 208 bytes go to
                // 4104-4311.
                for (int offset = 0;;) {
                    final int pageStart = alignDownInt(this.buffer.position());
                    assert this.buffer.position() - pageStart >= 8;

                    // Write the LSN of the current record to the page that is currently being filled.

                    this.buffer.putLong(pageStart, lsn);

                    pageEnd = pageStart + this.pageSize;

                    // Write the remaining portion of the record that is being written.

                    final int copy = Math.min(length - offset, pageEnd - this.buffer.position());
                    this.buffer.put(record, offset, copy);
                    offset += copy;

                    if (offset == length) {
                        // Readers skip to the next page under the same 4-byte rule.
                        if (this.buffer.position() > pageEnd - 4) {
                            // There is not enough room for another record length on this page,
                            // so advance the position to the start of the next page.
                            this.buffer.position(pageEnd);
                            flushAndReset(false);
                        }

                        return lsn;
                    }

                    // The record did not completely fit in the current page, so continue on the next page

                    assert this.buffer.position() == pageEnd;
                    flushAndReset(false);
                }
            }
        }
        catch (final Throwable t) {
            // Any failure, assertion errors included, is reported to the server before being
            // rethrown.
            this.server.handleFailure(t);
            throw new MinetraException(MinetraException.SERVER_TERMINATED, t);
        }
    }

    /**
     * Makes sure the log is forced to disk up to and including {@code lsn}, and notifies all
     * threads waiting for {@link #firstNonForcedLsn} to advance. Does nothing if {@code lsn}
     * has already been forced.
     *
     * The buffer is written to the file under the buffer monitor; the file is forced to disk
     * without holding the buffer monitor.
     *
     * @param lsn the LSN to write to disk.
     */
    public synchronized void flushTo(final long lsn) {
        assert lsn != 0;

        // firstNonForcedLsn only grows, so an LSN below it is already on disk.
        if (lsn < this.firstNonForcedLsn) {
            return;
        }

        final long newFirstNonForcedLSN;
        synchronized (this.buffer) {
            waitWhileSuspended();

            flushBuffer();
            // After flushBuffer, bufferStart + bufferOffset is the end of the data in the file. It
            // becomes the new forced limit once the force below completes.
            newFirstNonForcedLSN = this.bufferStart + this.bufferOffset;
        }

        // Force the file to disk without holding the buffer monitor.

        final LsnTracker wct = this.server.getVersionTracker();
        // The force runs without the buffer monitor, so appenders are not blocked during the disk
        // sync. Holding this still keeps a second flushTo from overlapping.
        wct.resetPending();
        try {
            synchronized (this.fileLock) {
                this.currentFile.getChannel().force(false);
            }
        }
        catch (final IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
        wct.commitPending();

        // Assigned only after the force succeeded; on an IOException the old limit stays.
        this.firstNonForcedLsn = newFirstNonForcedLSN;

        notifyAll();
    }

    /**
     * Forces the transaction log to disk.
     */
    public void flush() {
        flushTo(Long.MAX_VALUE);
    }

    /**
     * Guarantees that the transaction log has been written to the log file (not necessarily
     * forced to disk) up to {@code lsn}. Does nothing if {@code lsn} is already written, simply
     * writes the in-memory buffer otherwise.
     *
     * @param lsn the LSN that needs to be checked
     */
    public void ensureWrittenTo(final long lsn) {
        synchronized (this.buffer) {
            waitWhileSuspended();
            // Bytes below bufferStart + bufferOffset are already in the file, though possibly not
            // forced.
            if (lsn < this.bufferStart + this.bufferOffset) {
                return;
            }
            flushBuffer();
        }
    }

    /**
     * Forces all log file content to disk.
     */
    public void forceToDisk() {
        try {
            synchronized (this.fileLock) {
                // force(true) also syncs file metadata, unlike the force(false) used by flushTo.
                this.currentFile.getChannel().force(true);
            }
        }
        catch (final IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    /*
     * Reading from the transaction log.
     */

    /**
     * Returns a random access file for reading the log file in which the given log record is found.
     * The file pointer is NOT initialized.
     *
     * @param lsn the LSN of the log record
     * @return a RandomAccessFile, or null if the log file does not exist
     * @throws IOException if a file input/output error occurs
     */
    private RandomAccessFile fileForLsn(final long lsn) throws IOException {
        final int fileno = lsnToFileNumber(lsn);
        // The cached RandomAccessFile is shared, so a caller that seeks and then reads must hold
        // the readFileCache monitor around both.
        RandomAccessFile raf = this.readFileCache.getCached(fileno);
        if (raf != null) {
            return raf;
        }

        final String name = fileNameFor(fileno);
        final File file = new File(this.directory, name);
        try {
            raf = new RandomAccessFile(file, "r");
        }
        catch (final FileNotFoundException e) {
            // A missing file is reported as null and not cached, so a later call tries to open it
            // again.
            return null;
        }
        this.readFileCache.put(fileno, raf);
        return raf;
    }

    /**
     * Reads the log record with the given LSN from the log files. Returns only the record content,
     * not including the header (like the length).
     *
     * @param lsn the LSN of the log record
     * @return byte[] the array of bytes that is contained by the log record
     * @throws IOException if a file input/output error occurs
     */
    private byte[] readRecordFromFile(final long lsn) throws IOException {
        // Reads only from disk, ignoring the in-memory buffer; recover uses it for the checkpoint
        // record.
        RandomAccessFile file = fileForLsn(lsn);
        if (file == null) {
            throw new FileNotFoundException("No file found for LSN " + Long.toHexString(lsn));
        }
        long pos = lsnToOffset(lsn);
        file.seek(pos);

        final int length = file.readInt();
        pos += 4;
        final byte[] record = new byte[length];
        for (int offset = 0; offset < length;) {
            // A position on a page boundary means the record continues on the next page, after its
            // 8-byte page LSN.
            if ((pos & this.pageSize - 1) == 0) {
                pos += 8; // Skip the page LSN
                file.seek(pos);
            }
            final long pageEnd = alignUp(pos);

            final int copy = Math.min((int) (pageEnd - pos), length - offset);
            // A read may return fewer bytes than asked. The loop continues from where it stopped,
            // and only -1 counts as end of file.
            final int bytes = file.read(record, offset, copy);
            if (bytes < 0) {
                throw new EOFException("Reading " + copy + " bytes at LSN " + lsn + " offset " + offset + " length " + length + " file position " + pos);
            }
            offset += bytes;
            pos += bytes;
        }
        return record;
    }

    /**
     * Reads {@code len} bytes from the TL at {@code lsn} into the {@code buf} array.
     * The operation is unaware of page LSNs.
     *
     * @param lsn the LSN from where the reading needs to start
     * @param buf the byte buffer in which the read information needs to be stored
     * @param off the offset inside the buffer
     * @param len the length of the reading
     * @return the number of bytes read
     * @throws IOException if a file input/output error occurs
     */
    private int readBytes(final long lsn, final byte[] buf, final int off, final int len) throws IOException {
        synchronized (this.buffer) {
            // Any LSN at or past bufferStart is served from memory, including bytes not yet
            // written to the file. The caller must keep the range within one page, since page LSNs
            // are not skipped here.
            if (lsn >= this.bufferStart) {
                // Copy the data from the buffer while holding its monitor.
                final int oldpos = this.buffer.position();
                this.buffer.position((int) (lsn - this.bufferStart));
                try {
                    this.buffer.get(buf, off, len);
                }
                finally {
                    this.buffer.position(oldpos);
                }
                return len;
            }
        }
        // Known to come from disk
        final long pos = lsnToOffset(lsn);
        synchronized (this.readFileCache) {
            final RandomAccessFile file = fileForLsn(lsn);
            if (file == null) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "No file found for LSN " + lsn);
            }
            file.seek(pos);
            return file.read(buf, off, len);
        }
    }

    /**
     * Reads the log record with the given LSN. Returns only the record content, not including the
     * header (like the length).
     *
     * @param lsn the LSN of the log record
     * @return byte[] the array of bytes that is contained by the log record
     */
    public byte[] readRecord(final long lsn) {
        assert lsn != 0;
        try {
            final byte[] lenbuf = new byte[4];
            // The length field never crosses a page, so a single 4-byte read is enough.
            int bytes = readBytes(lsn, lenbuf, 0, 4);
            if (bytes < 4) {
                throw new EOFException("Reading length of LSN " + lsn + " found " + bytes + " bytes");
            }
            final int length = PageHandle.readInt(lenbuf, 0);

            // Read the data that follows the length field, page by page, skipping the page LSNs.
            final byte[] record = new byte[length];
            long pos = lsn + 4;
            for (int offset = 0; offset < length;) {
                if ((pos & this.pageSize - 1) == 0) {
                    pos += 8; // Skip the page LSN
                }
                final long pageEnd = alignUp(pos);
                final int copy = Math.min((int) (pageEnd - pos), length - offset);
                bytes = readBytes(pos, record, offset, copy);
                if (bytes < 0) {
                    throw new EOFException("Reading " + copy + " bytes at LSN " + lsn + " offset " + offset + " length " + length + " file position " + pos);
                }
                offset += bytes;
                pos += bytes;
            }
            return record;
        }
        catch (final IOException ioe) {
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        }
    }

    /**
     * Returns the LSN that the next appended record would get.
     *
     * @return long the LSN at the current end of the log
     */
    public long getNextLsn() {
        final long nextLSN;
        synchronized (this.buffer) {
            // A started page always has its position past the 8-byte page LSN, so this LSN never
            // falls on a page boundary.
            nextLSN = this.bufferStart + this.buffer.position();
            assert nextLSN != 0;
        }
        return nextLSN;
    }

    /**
     * Reads the LSN stored at {@link #CHECKPOINTFILE_LSN_OFFSET} in the checkpoint file.
     *
     * @return long the stored log sequence number, or zero if none has been stored
     * @throws IOException if a file input/output error occurs
     */
    public long readCheckpointLsn() throws IOException {
        synchronized (this.checkpointFile) {
            // The slot at bytes 8-15 exists only once the file is at least 16 bytes long. create
            // writes just the first 8 bytes, so a new log reports zero.
            if (this.checkpointFile.length() < CHECKPOINTFILE_LSN_OFFSET + 8) {
                // Nothing stored yet. Return an LSN of zero.
                return 0;
            }
            this.checkpointFile.seek(CHECKPOINTFILE_LSN_OFFSET);
            return readLong(this.checkpointFile);
        }
    }

    /**
     * Writes the given log sequence number at {@link #CHECKPOINTFILE_LSN_OFFSET} in the checkpoint file.
     *
     * @param lsn the log sequence number to write
     * @throws IOException if a file input/output error occurs
     */
    public void writeCheckpointLsn(final long lsn) throws IOException {
        synchronized (this.checkpointFile) {
            this.checkpointFile.seek(CHECKPOINTFILE_LSN_OFFSET);
            writeLong(this.checkpointFile, lsn);
        }
    }

    /**
     * Deletes the log files before the file of {@code truncateLsn} and before {@code oldestFileno},
     * starting with the most recent one and stopping at the first file that can't be deleted.
     *
     * @param truncateLsn the log sequence number
     */
    public void deleteFilesBefore(final long truncateLsn) {
        // Deletes the files just below the smaller of truncateLsn's file and oldestFileno, newest
        // first, and stops at the first failed delete. Example: truncateLsn in file 7 and
        // oldestFileno 5 delete files 4, 3 and so on. While oldestFileno is 0, nothing is deleted.
        int fileno = lsnToFileNumber(truncateLsn);
        if (fileno >= this.oldestFileno) {
            fileno = this.oldestFileno;
        }

        while (--fileno >= 0) {
            final File f = fileFor(fileno);
            if (!f.delete()) {
                break;
            }
        }
    }

    /**
     * Appends a checkpoint record to the log and writes the checkpoint.
     *
     * @return the LSN of the checkpoint record
     */
    public long checkpoint()  {
        final long currentLSN = getNextLsn();
        long systemRedoLSN = this.server.getPageCache().getOldestRedoLsn();
        // Clamping to the current end of the log keeps systemRedoLSN at or below the checkpoint
        // record's own LSN; recover rejects a record that breaks this.
        if (systemRedoLSN > currentLSN) {
            systemRedoLSN = currentLSN;
        }

        final byte[] cpRec = this.server.buildCheckpointRecord(systemRedoLSN);
        // appendRecord may switch files first, which only raises checkpointLSN.
        final long checkpointLSN = this.appendRecord(cpRec, cpRec.length);

        writeCheckpoint(checkpointLSN, systemRedoLSN);

        return checkpointLSN;
    }

    /**
     * Completes a checkpoint whose record has been appended to the log: forces the log,
     * records the checkpoint LSN in the checkpoint file and deletes log files that are no
     * longer needed.
     *
     * @param checkpointLSN the LSN of the checkpoint record
     * @param systemRedoLSN the system redo LSN of the checkpoint
     */
    public void writeCheckpoint(final long checkpointLSN, final long systemRedoLSN) {
        try {
            // Order matters: data files are synced, then the log is forced through the checkpoint
            // record, and only then is the checkpoint file updated. Offset 0 therefore never
            // points at a record that is not on disk.
            this.server.syncFiles(false);

            // We need to force the logfile up to and including the checkpoint record.
            this.flushTo(checkpointLSN);

            // Write the checkpoint LSN to the checkpoint file.
            synchronized (this.checkpointFile) {
                // The checkpoint file is open in rwd mode, so this write reaches the device before
                // the call returns.
                this.checkpointFile.seek(0);
                writeLong(this.checkpointFile, checkpointLSN);
            }

            // Pass on the previous checkpoint LSN before updating it in memory.

            this.server.setCheckpointLSN(this.checkpointData.checkpointLsn);

            // Remember the new checkpoint
            synchronized (this.checkpointData) {
                this.checkpointData.checkpointLsn = checkpointLSN;
                this.checkpointData.systemRedoLsn = systemRedoLSN;
            }

            // This flushes the read cache
            this.readFileCache.closeAll();

            // The read cache was closed just above, so no cached handle holds open a file deleted
            // below. Recovery needs the log from systemRedoLSN, and rollback needs it back to the
            // oldest undo LSN, so only files before the smaller of the two go.
            if (this.server.canCheckpoint()) {
                // Delete all files before minimum of system redo and undo LSNs.
                final long globallyOldestUndoLSN = this.server.getOldestUndoLsn();
                final long truncateLSN = Math.min(systemRedoLSN, globallyOldestUndoLSN);
                deleteFilesBefore(truncateLSN);
            }
        }
        catch (final IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    /**
     * Returns a copy of the data of the most recent checkpoint.
     *
     * @return a (cloned) copy of the current {@code CheckpointData} instance
     */
    public CheckpointData getCheckpointData() {
        return this.checkpointData.copy();
    }

    /**
     * Initializes a new log in the directory {@code dir}, creating the directory if needed,
     * and writing the initial checkpoint file and first log file.
     *
     * @param dir the directory of the new log
     * @param pagesize the fileIO size
     */
    public static void create(final File dir, final int pagesize) {
        try {
            dir.mkdirs();
            if (!dir.isDirectory()) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, (dir.getAbsolutePath() + " is not a directory"));
            }
            final File cpf = new File(dir, "minetra_checkpoint.log");
            final String logfilename0 = fileNameFor(0);
            final File lf0 = new File(dir, logfilename0);
            final String logfilename1 = fileNameFor(1);
            final File lf1 = new File(dir, logfilename1);
            // createNewFile fails on an existing file, so an existing log is never overwritten.
            if (!cpf.createNewFile()) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, ("The file " + cpf.getAbsolutePath() + " already exists"));
            }
            if (!lf0.createNewFile()) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, ("The file " + lf0.getAbsolutePath() + " already exists"));
            }
            if (!lf1.createNewFile()) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, ("The file " + lf1.getAbsolutePath() + " already exists"));
            }

            final RandomAccessFile logFile = new RandomAccessFile(lf0, "rw");
            // Builds file 0 by hand: page LSN 8 at bytes 0-7, then at LSN 8 a 9-byte checkpoint
            // record with type 1, a system redo LSN of 8 and no transactions. The checkpoint file
            // below points at LSN 8, so the first recover replays just this record.
            writeLong(logFile, 8);
            logFile.writeInt(9);
            logFile.writeByte(1);
            writeLong(logFile, 8);

            // Make the first file at least one fileio long.

            logFile.setLength(pagesize);
            logFile.getChannel().force(true);
            logFile.close();

            final RandomAccessFile checkpointFile = new RandomAccessFile(cpf, "rw");
            writeLong(checkpointFile, 8);
            checkpointFile.getChannel().force(true);
            checkpointFile.close();
        }
        catch (final IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    /**
     * Sets the oldest log file that exists. This log file is not deleted.
     *
     * @param oldest the number of the oldest log file
     */
    public void setOldestFileno(final int oldest) {
        this.oldestFileno = oldest;
    }

    /**
     * Calculates the start of the replication log data for a given record LSN: the position
     * just after the page LSN of the page that holds it.
     *
     * @param lsn the record LSN
     * @return the start LSN, or zero if {@code lsn} is beyond the end of the log.
     */
    public long getLogStart(final long lsn) {
        final long masterNextLSN = getNextLsn();
        // Example with 4096-byte pages: 0x0000000100001234 gives 0x0000000100001008, the first
        // byte after that page's page LSN. Zero is never a valid start, since every page begins
        // with its page LSN.
        if (lsn > masterNextLSN) {
            return 0;
        }

        // Skip page LSN by adding 8
        return alignDown(lsn) + 8;
    }

    /**
     * Collects a chunk of forced log data, starting at {@code lsn}, for replication. Waits up to
     * ten seconds if no forced data is available at {@code lsn} yet.
     *
     * The chunk is written to {@code record} as a 2 byte length, an 8 byte LSN and the data.
     * From the in-memory buffer, the data is preceded by the page LSN of its page. From the
     * log files, a whole page including its page LSN is read.
     *
     * @param lsn the LSN from which to collect data
     * @param record the array that receives the chunk; its length field is zero if no data was found
     * @return the LSN from which the next chunk can be collected; {@code lsn} itself if no data
     *         was available, or the start of the next file if the end of the file was reached
     */
    public long readReplicationChunk(final long lsn, final byte[] record) {
        // The 2 byte length field will be overwritten if any data was found.
        PageHandle.writeShort(record, 0, 0);
        final long last;
        // Only data below firstNonForcedLsn is sent, so a replica receives only log that this
        // server has already forced. The wait is woken by maybeSwitchFile or ends after 10000 ms;
        // an interrupt ends it early and is not restored.
        synchronized (this) {
            if (lsn >= this.firstNonForcedLsn) {
                // Wait max. 10 seconds for new data
                try {
                    wait(10000);
                }
                catch (final InterruptedException ie) {
                }
            }
            if (lsn >= this.firstNonForcedLsn) {
                // No data available yet.
                return lsn;
            }
            last = this.firstNonForcedLsn;
        }

        // Both paths fill record alike: bytes 0-1 hold the data length, 2-9 the LSN of the first
        // data byte, 10-17 the page LSN, and the data starts at byte 18. For the file path, record
        // must hold 10 + pageSize bytes.
        synchronized (this.buffer) {
            if (lsn >= this.bufferStart) {
                final int posInBuf = (int) (lsn - this.bufferStart);
                final int pageStart = alignDownInt(posInBuf);
                final int pageEnd = pageStart + this.pageSize;

                // Limit the data to what has been forced.
                final int lastInBuf = (int) (last - this.bufferStart);
                final int length;
                final long nextLSN;

                // The forced data ends on this page.
                if (lastInBuf < pageEnd) {
                    length = lastInBuf - posInBuf;
                    nextLSN = lsn + length; // End of known log content
                }
                // Take the rest of this page and continue after the next page LSN.
                else {
                    // Example with 4096-byte pages: lsn at page offset 16 and a forced end on a
                    // later page give length 4080, and the next LSN lies 8 bytes past this page,
                    // after the next page LSN.
                    length = pageEnd - posInBuf;

                    nextLSN = lsn + length + 8; // Skip the page LSN
                }
                assert length > 0 : length;

                final long pageLSN = this.buffer.getLong(pageStart);
                PageHandle.writeShort(record, 0, length);
                PageHandle.writeLong(record, 2, lsn);
                PageHandle.writeLong(record, 10, pageLSN);
                // Never read past the write position in the buffer.
                final int oldpos = this.buffer.position();
                if (oldpos < posInBuf + length) {
                    throw new MinetraException(MinetraException.INTERNAL_ERROR,
                        "Reading log records from lsn " + Long.toHexString(lsn) + " with length " + Integer.toHexString(length)
                            + " beyond current buffer position at " + Long.toHexString(this.bufferStart) + " + " + Integer.toHexString(oldpos));
                }
                try {
                    this.buffer.position(posInBuf);
                    this.buffer.get(record, 2 + 8 + 8, length);
                }
                finally {
                    this.buffer.position(oldpos);
                }
                return nextLSN;
            }
        }

        try {
            // From disk a whole page is read from its start, so its page LSN lands at bytes 10-17.
            // The length then excludes those 8 bytes, and the start LSN is moved past them.
            final long pageStart = alignDown(lsn);
            final long pageEnd = pageStart + this.pageSize;
            final int length;
            final long nextLSN;

            if (last < pageEnd) {
                // The forced data ends on this page.
                length = (int) (last - pageStart);
                nextLSN = last; // End of known log content
            }
            else {
                length = this.pageSize;
                nextLSN = pageEnd + 8; // Skip the page LSN
            }

            // Read the page, including its page LSN, into the record at offset 10
            final long pos = lsnToOffset(pageStart);
            final int bytes;
            synchronized (this.readFileCache) {
                final RandomAccessFile raf = fileForLsn(pageStart);
                raf.seek(pos);
                bytes = raf.read(record, 10, length);
            }
            if (bytes < 0) {
                // End of this file: continue in the next file.
                return ((long) (lsnToFileNumber(lsn) + 1) << 32) + 8; // Skip the page LSN
            }
            if (bytes < length) {
                throw new EOFException("Reading " + length + " bytes at lsn " + pageStart);
            }

            PageHandle.writeShort(record, 0, length - 8); // Skip the 8 bytes of the page lsn
            PageHandle.writeLong(record, 2, pageStart + 8);
            return nextLSN;
        }
        catch (final IOException ioe) {
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        }
    }

    /**
     * Writes a part of a replication stream to the log. When the data belongs to another
     * log file than the current one, the log switches to a new file first.
     *
     * @param pageLSN the page LSN for the page that receives the data
     * @param recordLSN the first LSN of this part of the replication data
     * @param recordLength the length of this part of the replication data
     * @param recordData the content of this part of the replication data
     * @return true if the log switched to a new log file
     */
    public boolean writeReplicated(long pageLSN, final long recordLSN, final int recordLength, final byte[] recordData) {
        assert recordLength > 0 : recordLength;
        final int fileno = lsnToFileNumber(recordLSN);
        boolean usedNewLogFile = false;
        synchronized (this.buffer) {
            waitWhileSuspended();
            // A chunk can move the log ahead by only one file; after a single switch the file
            // numbers must match.
            if (fileno != this.currentFileno) {
                switchFile();
                if (fileno != this.currentFileno) {
                    throw new MinetraException(MinetraException.INTERNAL_ERROR,
                        "Attempt to write log of file " + fileno + " to file " + this.currentFileno);
                }
                usedNewLogFile = true;
            }
            assert recordLSN >= this.bufferStart + 8 : Long.toHexString(recordLSN);
            assert recordLSN <= this.bufferStart + this.buffer.limit() - 4 : Long.toHexString(recordLSN);

            final int posInBuf = (int) (recordLSN - this.bufferStart);
            final int pageStart = alignDownInt(posInBuf);

            // The page LSN must not point beyond the data we have received.
            final long endOfKnownContent = recordLSN + recordLength;
            // Example: recordLSN 0x1010, length 100 and page LSN 0x2000 store 0x1073. Readers
            // waiting for a record start past the received data therefore keep waiting.
            if (pageLSN >= endOfKnownContent) {
                pageLSN = endOfKnownContent - 1;
            }

            this.buffer.putLong(pageStart, pageLSN);

            // See how much data we overlap with. The overlapping part must match what we
            // already have at that position.

            final int overlap = this.buffer.position() - posInBuf;
            assert overlap >= 0 : overlap;
            if (overlap > recordLength) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Replica ahead of master at lsn " + Long.toHexString(recordLSN + recordLength));
            }

            // Check for identical log data in the overlapping area.
            this.buffer.position(posInBuf);
            for (int i = 0; i < overlap; i++) {
                if (this.buffer.get() != recordData[i]) {
                    throw new MinetraException(MinetraException.INTERNAL_ERROR,
                        "Inconsistent log data at lsn " + Long.toHexString(this.bufferStart + this.buffer.position()) + ", did you run a regular server on this replica?");
                }
            }
            this.buffer.put(recordData, overlap, recordLength - overlap);

            // A filled page gets its successor's page LSN slot reserved. The buffer is written out
            // only when it is full, or by flushTo and ensureWrittenTo.
            if (this.buffer.position() == pageStart + this.pageSize) {
                flushAndReset(false);
            }
        }
        return usedNewLogFile;
    }

    /**
     * Returns the first LSN in the log that has not been forced to disk yet.
     *
     * @return the first LSN that was not forced to disk
     */
    public synchronized long getFirstNonForcedLsn() {
        return this.firstNonForcedLsn;
    }

    /**
     * Waits until the transaction log is no longer suspended. Must be called under the buffer
     * monitor. If the thread was interrupted while waiting, the interrupted flag is set again
     * before returning.
     */
    private void waitWhileSuspended() {
        boolean interrupted = false;
        // The loop rechecks the flag after every wake-up, spurious ones included. buffer.wait
        // releases the buffer monitor, so resume can get in.
        while (this.suspended) {
            try {
                this.buffer.wait();
            }
            catch (final InterruptedException ie) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Suspends the transaction log and checkpointing. Writers to the log will wait until
     * {@link #resume()} is called.
     *
     * @param checkpoint whether to write a checkpoint before suspending
     */
    public void suspend(final boolean checkpoint) {
        // The checkpointer is suspended first, because a checkpoint appends to the log and would
        // block forever once the log is suspended. Checkpointer.suspend also waits for a monitor
        // that run releases only while waiting, so no checkpoint is in progress afterwards.
        if (this.checkpointer != null) {
            this.checkpointer.suspend(checkpoint);
        }
        synchronized (this.buffer) {
            this.suspended = true;
        }
    }

    /**
     * Resumes the transaction log. This reverses the effect of the call to {@link #suspend(boolean)}.
     */
    public void resume() {
        // Reverse order of suspend: the log is resumed before checkpointing, so a resumed
        // checkpointer finds a writable log.
        synchronized (this.buffer) {
            this.suspended = false;
            this.buffer.notifyAll();
        }
        if (this.checkpointer != null) {
            this.checkpointer.resumeCheckpointing();
        }
        return;
    }

    /**
     * Reads log records for replication, waiting for new data when it reaches the end of the log.
     */
    final class ReplicatedLogReader {
        /** The next LSN to read. */
        private long nextLsn;

        /** The LSN of the most recently read record. */
        private long recordLsn;

        /** Buffer for the length field of a log record. */
        private final byte[] lengthBuffer = new byte[4];

        /** Set when the reader has been stopped. */
        private volatile boolean closed;

        /**
         * Creates a {@code ReplicatedLogReader}.
         *
         * @param lsn The LSN at which to start reading data.
         */
        public ReplicatedLogReader(final long lsn) {
            this.nextLsn = lsn;
        }

        /**
         * Reads at most {@code len} bytes at {@link #nextLsn}, from the buffer if possible,
         * otherwise from the log file. Returns 0 when stopped, and -1 after moving on to the
         * next log file.
         */
        private int readData(final byte[] buf, final int off, final int len, final boolean checkEOF) throws IOException {
            synchronized (buffer) {
                if (this.nextLsn >= bufferStart) { // Is the record in the buffer?
                    // Wait until the data appears in the buffer.
                    while (!this.closed
                            && (this.nextLsn >= bufferStart + buffer.position() || (checkEOF && this.nextLsn >= bufferStart && this.nextLsn > buffer.getLong(
                                    alignDownInt((int) (this.nextLsn - bufferStart)))))) {
                        // Waits while nextLsn is at or past the append position or, when a record
                        // length is expected, past the page LSN of its page, meaning no record has
                        // started there yet. Interrupts are ignored; stop ends the wait.
                        try {
                            buffer.wait();
                        }
                        catch (final InterruptedException ie) {
                        }
                    }

                    if (this.closed) {
                        return 0;
                    }
                    // A flush during the wait can move bufferStart past nextLsn, so this is
                    // checked again, and otherwise the read falls through to the file.
                    if (this.nextLsn >= bufferStart) {
                        final int oldpos = buffer.position();
                        try {
                            final int newpos = (int) (this.nextLsn - bufferStart);
                            assert newpos < oldpos;
                            buffer.position(newpos);
                            final int copy = Math.min(oldpos - newpos, len);
                            buffer.get(buf, off, copy);
                            return copy;
                        }
                        finally {
                            buffer.position(oldpos);
                        }
                    }
                }
            }

            final int bytes;
            synchronized (readFileCache) {
                final RandomAccessFile raf = fileForLsn(this.nextLsn);
                // On disk, a record start past its page's page LSN means the file holds no further
                // records. The reader moves to the next file's first record position and returns
                // -1 so readChunk retries there; a page too short for its page LSN counts the
                // same.
                if (checkEOF) {
                    // Compare with the page LSN to see whether a record starts here,
                    // or whether we have reached the end of this log file.
                    final long pageStart = alignDown(this.nextLsn);
                    raf.seek(lsnToOffset(pageStart));

                    long pageLSN;
                    try {
                        pageLSN = readLong(raf);
                    }
                    catch (final EOFException eof) {
                        pageLSN = 0;
                    }
                    if (this.nextLsn > pageLSN) { // No more records in this file
                        this.nextLsn = ((long) (lsnToFileNumber(this.nextLsn) + 1) << 32) + 8; // Skip the page LSN
                        return -1;
                    }
                }
                raf.seek(lsnToOffset(this.nextLsn));
                bytes = raf.read(buf, off, len);
            }

            if (bytes < 0) {
                throw new EOFException("Reading " + len + " bytes at LSN " + this.nextLsn);
            }
            return bytes;
        }

        /**
         * A length field never crosses a page, so only data reads are capped at the page end and
         * never span a page LSN. Example with 4096-byte pages: nextLsn at page offset 4000 limits
         * a read to 96 bytes.
         */
        private int readChunk(final byte[] buf, final int off, int len, final boolean checkEOF) throws IOException {
            int bytes;
            do {
                if (checkEOF) {
                    this.recordLsn = this.nextLsn;
                }
                else {
                    final long pageEnd = alignUp(this.nextLsn);
                    final int max = (int) (pageEnd - this.nextLsn);
                    if (len > max) {
                        len = max;
                    }
                }
                bytes = readData(buf, off, len, checkEOF);
            } while (bytes == -1);
            this.nextLsn += bytes;
            if ((this.nextLsn & pageSize - 1) == 0) {
                this.nextLsn += 8; // Skip the page LSN
            }
            return bytes;
        }

        /**
         * Reads the next log record, waiting for it if needed.
         *
         * @return the record, or null if the reader was stopped
         */
        public byte[] readRecord() {
            try {
                int bytes = readChunk(this.lengthBuffer, 0, 4, true);
                if (bytes < 4) {
                    if (this.closed) {
                        return null;
                    }
                    throw new EOFException("Reading length of LSN " + Long.toHexString(this.nextLsn) + " found " + bytes + " bytes");
                }
                final int length = PageHandle.readInt(this.lengthBuffer, 0);
                // Lengths outside 1 to 2 * pageSize are taken as a corrupt log.
                if (length <= 0 || length > 2 * pageSize) {
                    throw new MinetraException(MinetraException.INTERNAL_ERROR,
                        "Log record with LSN " + Long.toHexString(this.recordLsn) + " has length " + length);
                }

                final byte[] record = new byte[length];
                for (int offset = 0; offset < length; offset += bytes) {
                    bytes = readChunk(record, offset, length - offset, false);
                    if (this.closed) {
                        return null;
                    }
                }
                final long pageEnd = alignUp(this.nextLsn);
                final long remaining = pageEnd - this.nextLsn;
                // Same rule as appendRecord. Example with 4096-byte pages: a record ending at page
                // offset 4094 leaves 2 bytes, so the next record is at offset 8 of the next page.
                if (remaining < 4) { // No room for another record length on this page
                    this.nextLsn = pageEnd + 8; // Skip the page LSN
                }
                return record;
            }
            catch (final IOException ioe) {
                throw new MinetraException(MinetraException.IO_ERROR, ioe);
            }
        }

        /**
         * Returns the LSN of the most recently read record.
         *
         * @return the LSN of the most recently read record
         */
        public long getRecordLsn() {
            return this.recordLsn;
        }

        /**
         * The current read position in the files. The next operation will read from
         * this position.
         *
         * @return next read position in file
         */
        public long getNextLsn() {
            return this.nextLsn;
        }

        /**
         * Wakes up all threads waiting on the log buffer.
         */
        public void wakeWriters() {
            synchronized (buffer) {
                buffer.notifyAll();
            }
        }

        /**
         * Stops the reader and wakes up all threads waiting on the log buffer.
         */
        public void stop() {
            synchronized (buffer) {
                // closed is set under the buffer monitor, so a reader cannot test it and then
                // start waiting after this notifyAll.
                this.closed = true;
                buffer.notifyAll();
            }
        }
    }

    /**
     * Reads log records sequentially from a start LSN during recovery, moving on to the next
     * log file as needed, until the end of the log is reached.
     */
    private final class RecoveryLogReader {
        /** The next LSN to read. */
        private long nextLsn;

        /** The LSN of the most recently read record. */
        private long recordLsn;

        /** The current number of the file that we're reading. */
        private int fileno;

        /** The file that's currently being read. */
        private RandomAccessFile file;

        /**
         * Page LSN of the page currently being read. No records on that page start after it.
         */
        private long pageLsn;

        /**
         * Creates a log reader that starts at {@code startLSN}.
         *
         * @throws IOException if the log file cannot be opened or read
         */
        public RecoveryLogReader(final long startLSN) throws IOException {
            this.nextLsn = startLSN;
            this.fileno = lsnToFileNumber(startLSN);
            final File f = fileFor(this.fileno);
            this.file = new RandomAccessFile(f, "r");

            final long pos = lsnToOffset(startLSN);
            // The page LSN of the start page is read first, then the file is repositioned at the
            // start LSN.
            final long pageStart = alignDown(pos);
            this.file.seek(pageStart);

            this.pageLsn = readLong(this.file);
            this.file.seek(pos);
        }

        private boolean advanceFile() throws IOException {
            final int nextFileno = this.fileno + 1;
            final File nextF = fileFor(nextFileno);
            // File.length is 0 both for an empty and for a missing file, so either one ends the
            // log.
            if (nextF.length() == 0) {
                return false;
            }
            final RandomAccessFile nextFile = new RandomAccessFile(nextF, "r");
            this.fileno = nextFileno;
            this.file.close();
            this.file = nextFile;
            this.pageLsn = readLong(this.file);
            // recordLsn is reset to the first record position of the new file for the check in
            // readRecord.
            this.recordLsn = ((long) this.fileno << 32) + 8; // Skip the page LSN
            return true;
        }

        /**
         * Reads the next log record.
         *
         * @return the record, or null at the end of the log
         */
        public byte[] readRecord() throws IOException {
            this.recordLsn = this.nextLsn;
            // A record start past its page's page LSN means no record was ever written there, so
            // this file holds no more records and the next file is tried.
            while (this.recordLsn > this.pageLsn) {
                if (!advanceFile()) {
                    closeFile();
                    return null; // Recovery done.
                }
            }

            final int length = this.file.readInt();
            if (length <= 0) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Log record at lsn " + Long.toHexString(this.recordLsn) + " has length " + length);
            }

            long lsn = this.recordLsn + 4;
            // If the length ends on a page boundary, the data starts after the next page LSN. A
            // missing next page means the record was never completed.
            if (alignDown(lsn) == lsn) {
                try {
                    this.pageLsn = readLong(this.file);
                    lsn += 8; // Skip the page LSN
                }
                catch (final EOFException eof) {
                    closeFile();
                    return null;
                }
            }
            final byte[] record = new byte[length];
            for (int offset = 0; offset < length;) {
                // Each continuation page carries the LSN of the record that last wrote to it. A
                // page LSN below this record's LSN, or 0 from a cut-off page, shows this record
                // was not completely written, so the log ends before it.
                if (this.recordLsn > this.pageLsn) {
                    closeFile();
                    return null; // Recovery done.
                }
                final long pageEnd = alignUp(lsn);
                final int copy = Math.min((int) (pageEnd - lsn), length - offset);
                final int bytes = this.file.read(record, offset, copy);
                if (bytes < copy) {
                    throw new EOFException("Reading " + copy + " bytes at lsn " + Long.toHexString(lsn) + " found only " + bytes);
                }
                offset += bytes;
                lsn += bytes;

                // Near the end of a page, skip the rest of it and read the next page LSN.

                final int remaining = (int) (alignUp(lsn) - lsn);
                // Fewer than 4 bytes left, including exactly 0 at a page end, cannot hold another
                // length. The reader moves to the next page as appendRecord does and reads that page's
                // LSN.
                if (remaining < 4) {
                    final int skipped = this.file.skipBytes(remaining);
                    if (skipped < remaining) {
                        throw new EOFException("Skipping " + remaining + " bytes at lsn " + Long.toHexString(lsn) + " found only " + skipped);
                    }
                    lsn += remaining;
                    try {
                        this.pageLsn = readLong(this.file);
                    }
                    catch (final EOFException eof) {
                        this.pageLsn = 0; // End of a partially written page.
                    }
                    lsn += 8; // Skip the page LSN
                }
            }
            this.nextLsn = lsn;
            return record;
        }

        /**
         * Returns the LSN of the most recently read record.
         *
         * @return the LSN of the most recently read record
         */
        public long getRecordLsn() {
            return this.recordLsn;
        }

        /**
         * Closes the current log file.
         *
         * @throws IOException if the file can't be closed for some reason
         */
        private void closeFile() throws IOException {
            if (this.file != null) {
                this.file.close();
                this.file = null;
            }
        }

        /**
         * Closes the current log file.
         */
        @Override
        public void finalize() throws IOException {
            closeFile();
        }
    }

    /** Thread that periodically writes checkpoints. */
    private final class Checkpointer extends Thread {
        /** Signals that we need to stop. */
        private boolean stopped;

        /** Set if the checkpointing activities have been suspended. */
        private boolean checkpointSuspended;

        /**
         * Creates a checkpointer thread in the thread group of the server.
         */
        public Checkpointer() {
            super(TransactionLog.this.server, "checkpointer");
        }

        /**
         * Writes a checkpoint whenever the log has been written to, checking once a minute,
         * until asked to stop.
         */
        @Override
        public synchronized void run() {
            try {
                // run holds the checkpointer monitor except inside wait, so suspend and
                // requestStop take effect between checkpoints. The checkpoint's own flush sets
                // checkpointPending again, and clearing it afterwards keeps that from causing
                // another checkpoint.
                while (!this.stopped) {
                    if (checkpointPending && !checkpointSuspended) {
                        checkpoint();
                        checkpointPending = false;
                    }

                    wait(60000);
                }
            }
            catch (final InterruptedException e) {
                // An interrupt ends the thread. Runtime failures and errors are logged and
                // rethrown, which also ends it.
                logger.log(Level.WARNING, "Checkpointer interrupted", e);
            }
            catch (final RuntimeException rte) {
                logger.log(Level.SEVERE, "RuntimeException in checkpointer", rte);
                throw rte;
            }
            catch (final Error err) {
                logger.log(Level.SEVERE, "Error in checkpointer", err);
                throw err;
            }
        }

        /**
         * Asks the checkpointer thread to stop as soon as possible.
         */
        public synchronized void requestStop() {
            this.stopped = true;
            notifyAll();
        }

        /**
         * Suspends checkpointing.
         *
         * @param checkpoint whether to write a checkpoint first
         */
        public synchronized void suspend(final boolean checkpoint) {
            this.checkpointSuspended = true;

            if (checkpoint) {
                checkpoint();
                checkpointPending = false;
            }
        }

        /**
         * Re-enables checkpointing after it has been suspended.
         */
        public synchronized void resumeCheckpointing() {
            this.checkpointSuspended = false;
        }
    }

    /**
     * Information that is stored with every checkpoint.
     */
    static final class CheckpointData implements Cloneable {
        /**
         * LSN of the most recently written checkpoint record.
         */
        public long checkpointLsn;

        /**
         * The system redo LSN of the most recent checkpoint.
         */
        public long systemRedoLsn;

        public CheckpointData() {
        }

        /**
         * Synchronized like the update in writeCheckpoint, so both LSNs come from one checkpoint.
         * The fields are primitives, so the shallow clone is a full copy.
         */
        public synchronized CheckpointData copy() {
            try {
                return (CheckpointData) clone();
            }
            catch (final CloneNotSupportedException cnse) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR);
            }
        }
    }

    /**
     * A cache of log files that are open for reading.
     *
     * <p>This is a pretty simple implementation: we store an array of files
     *    for a contiguous range of file numbers.
     */
    private static final class ReadFileCache {
        /** Cached, open files. */
        private RandomAccessFile[] files;

        /** The number of the first file in the array. */
        private int firstFileno;

        /**
         * Creates an empty file cache.
         */
        private ReadFileCache() {
        }

        public RandomAccessFile getCached(final int fileno) {
            // Files are kept in an array indexed by fileno - firstFileno, where null marks a gap.
            // The cache is not synchronized itself; callers hold its monitor.
            final int index = fileno - this.firstFileno;
            if (this.files == null || index < 0 || index >= this.files.length) {
                return null;
            }
            return this.files[index];
        }

        public void put(final int fileno, final RandomAccessFile raf) throws IOException {
            if (this.files == null) {
                this.files = new RandomAccessFile[] { raf };
                this.firstFileno = fileno;
            }
            else if (fileno < this.firstFileno) {
                // Example: with files 5 to 7 cached, putting 3 gives an array of five for files 3
                // to 7, with file 4 left null.
                final int extra = this.firstFileno - fileno;
                final int len = this.files.length + extra;
                final RandomAccessFile[] newfiles = new RandomAccessFile[len];
                System.arraycopy(this.files, 0, newfiles, extra, this.files.length);
                newfiles[0] = raf;
                this.files = newfiles;
                this.firstFileno = fileno;
            }
            else if (fileno >= this.firstFileno + this.files.length) {
                final int len = fileno - this.firstFileno + 1;
                final RandomAccessFile[] newfiles = new RandomAccessFile[len];
                System.arraycopy(this.files, 0, newfiles, 0, this.files.length);
                newfiles[len - 1] = raf;
                this.files = newfiles;
            }
            else {
                final int index = fileno - this.firstFileno;
                // Replacing an entry closes the handle it held.
                if (this.files[index] != null) {
                    this.files[index].close();
                }
                this.files[index] = raf;
            }
        }

        synchronized public void closeAll() throws IOException {
            if (this.files != null) {
                for (int i = 0; i < this.files.length; i++) {
                    if (this.files[i] != null) {
                        this.files[i].close();
                    }
                }
                // Dropping the array lets the next put start a new range.
                this.files = null;
            }
        }
    }
}
