package minetra;

import com.minetra.error.MinetraException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Manages a cached set of open files.
 * </p>
 * 
 * <p>
 * An open file is taken out of the pool while it is in use, so two threads
 * never move the position of the same open file at the same time.
 * </p>
 * 
 * <p>
 * The instance lock is required to execute methods that affect the open file
 * pool.
 * </p>
 */
public class OpenFileCache {

	private static final Logger logger = Logger.getLogger(OpenFileCache.class.getName());

	/**
	 * An open handle linked into two doubly linked lists: the global release-order queue
	 * (older/newer) and the per-file list whose head is datafile.getOpen().
	 */
	static class Open extends RandomAccessFile {
		public final SegmentFile datafile;

		/** next open instance of the same file */
		public Open nextInFile;
		public Open prevInFile;

		/**
		 * "older" means released earlier. The remove operation keeps the
		 * linked structure sane by resetting the link pointers.
		 */
		public Open older;
		/**
		 * "newer" means released later. The remove operation keeps the
		 * linked structure sane by resetting the link pointers.
		 */
		public Open newer;

		public Open(File path, String mode, SegmentFile datafile) throws IOException {
			super(path, mode);
			this.datafile = datafile;
		}

		public void closeQuietly() {
			try {
				close();
			} catch (IOException e) {
				logger.log(Level.INFO, "Close failed for instance of file {0}", datafile.getPath());
				logger.log(Level.INFO, "Exception on close", e);
			}
		}
	}

	/**
	 * openCount counts pooled and checked-out handles alike; acquire charges a slot before
	 * opening, and only eviction or close gives it back.
	 */
	private int maxOpenFiles = 256;

	/** open files. */
	private int openCount = 0;

	/**
	 * Guarded by this. Released files are appended at the tail; eviction takes
	 * them from the head.
	 */
	private Open head, tail;

	/**
	 * Remove the record from the chain of open entries. The caller must hold
	 * the lock.
	 */
	private void unlink(Open target) {

		// These asserts dereference head and tail, so the target must be in a nonempty queue.
		assert head.older == null;
		assert tail.newer == null;

		final Open prev = target.older;
		final Open next = target.newer;

		if (prev == null) {
			assert head == target;
			head = next;
		} else {
			prev.newer = next;
		}

		if (next == null) {
			assert tail == target;
			tail = prev;
		} else {
			next.older = prev;
		}

		target.older = null;
		target.newer = null;
	}

	/**
	 * Unlink from the per-file chain.
	 */
	private void unlinkFromFile(Open target) {
		Open next = target.nextInFile;
		Open prev = target.prevInFile;

		if (next != null)
			next.prevInFile = prev;
		// A null prevInFile means the target heads the per-file list, so the file's pointer moves
		// on to next.
		if (prev == null) {
			assert target.datafile.getOpen() == target;
			target.datafile.setOpen(next);
		} else {
			prev.nextInFile = next;
		}

		target.nextInFile = null;
		target.prevInFile = null;
	}

	private void removeEntry(Open target) {
		unlink(target);
		unlinkFromFile(target);
	}

	/**
	 * Select and remove the oldest open file from the queue.
	 */
	private Open evictOldest() {

		// Must be called holding the lock. Blocks while every handle is checked out. Interrupts
		// are deferred and restored afterwards so the wait is not abandoned.
		boolean wantInterrupt = false;
		Open result;
		while ((result = head) == null) {
			try {
				wait();
			} catch (final InterruptedException e) {
				wantInterrupt = true;
			}
		}
		if (wantInterrupt) {
			Thread.currentThread().interrupt();
		}
		removeEntry(result);
		openCount--;
		return result;
	}

	/**
	 * Returns an open file in exclusive mode.
	 */
	private Open acquire(SegmentFile f) {

		Open result;
		Open victim = null;

		synchronized (this) {
			// Reusing a pooled handle leaves openCount unchanged. Removing it from both lists
			// gives the caller exclusive use.
			result = f.getOpen();
			if (null != result) {
				// Great. There is an open instance for the file in question.
				assert result.prevInFile == null;
				removeEntry(result);
				return result;
			}

			// We don't have the file. Charge openCount and if necessary free up
			// a slot.

			openCount++;
			// This may block until another thread releases a handle. If the victim belongs to f,
			// it is reused: the increment and the eviction's decrement cancel out.
			if (openCount > maxOpenFiles) {
				victim = result = evictOldest();
				if (victim.datafile == f) {
					// There was an open instance of the file in question in the
					// queue, and it was just evicted. We will just use the
					// result.
					return result;
				}
			}
		}

		// Closing and opening happen outside the lock, so slow file I/O does not stall other
		// threads.
		if (victim != null) {
			victim.closeQuietly();
		}
		Open opened = null;
		try {
			opened = f.openFile();
			return opened;
		} finally {
			if (opened == null) {
				synchronized (this) {
					openCount--;
				}
			}
		}
	}

	/**
	 * Append the passed entry to the end of the open file queue AND to the
	 * per-file prevInFile-nextInFile doubly-linked list.
	 */
	private synchronized void requeue(Open f) {
		// The released handle becomes the newest in the queue and the head of its file's list.
		// notify wakes one thread waiting in evictOldest.
		f.older = tail;

		assert f.newer == null;

		if (tail == null) {
			assert head == null;
			head = f;
		} else {
			assert tail.newer == null;
			tail.newer = f;
		}
		tail = f;

		SegmentFile datafile = f.datafile;
		Open perfileTop = datafile.getOpen();
		f.nextInFile = perfileTop;

		assert f.prevInFile == null;
		if (null != perfileTop) {
			assert perfileTop.prevInFile == null;
			perfileTop.prevInFile = f;
		}
		datafile.setOpen(f);
		// Notify the waiters
		notify();
	}

	/**
	 * Reads a page-length buffer at the given offset of the file.
	 */
	public void readPage(SegmentFile f, long offset, byte[] dst) {
		try {
			Open put = acquire(f);
			int nbytes;
			try {
				// Releasing in finally returns the handle even if seek or read fails; otherwise
				// its slot would stay charged.
				put.seek(offset);
				nbytes = put.read(dst);
			} finally {
				requeue(put);
			}
			// A short read is not retried. Zero or -1 means nothing was found at the offset; any
			// other short count means a partial page.
			if (nbytes < dst.length) {
				if (nbytes <= 0) {
					throw new EOFException("Page in file " + f.getId() + " offset " + offset + " not found in database");
				}
				throw new EOFException("Partial page read in file " + f.getId() + " offset " + offset);
			}
		} catch (IOException e) {
			throw new MinetraException(MinetraException.IO_ERROR, e);
		}
	}

	/**
	 * Writes a page-length buffer at the given offset of the file.
	 */
	public void writePage(SegmentFile f, long offset, byte[] src) {
		try {
			Open put = acquire(f);
			try {
				put.seek(offset);
				put.write(src);
			} finally {
				requeue(put);
			}
		} catch (IOException e) {
			throw new MinetraException(MinetraException.IO_ERROR, e);
		} finally {
			// The file is marked dirty even when the write fails, so forceIfDirty will still sync it.
			f.markDirty();
		}
	}

	/**
	 * Closes the file in question. The caller must wait until all the threads
	 * operating on the file (within file pool context) have released their
	 * files. It is bad form to try to use the file after this operation.
	 */
	public void closeFile(SegmentFile datafile) {

		// Only pooled handles are on the per-file list; checked-out ones are missed, which is why
		// callers must wait for them first.
		for (;;) {
			final Open put;
			synchronized (this) {
				put = datafile.getOpen();
				if (null == put) {
					break;
				}
				removeEntry(put);
				openCount--;
			}
			put.closeQuietly();
		}
		datafile.delete();
	}

	/**
	 * Close all open files.
	 */
	public void closeAll() {
		for (;;) {
			final Open nextVictim;
			synchronized (this) {
				// evictOldest blocks while handles are checked out, so this waits until all of
				// them are released.
				if (openCount == 0) {
					break;
				}
				nextVictim = evictOldest();
			}
			nextVictim.closeQuietly();
		}
	}

	public void forceIfDirty(SegmentFile f, boolean metaDataToo) {
		// Only a file written since the last force is synced.
		if (f.consumeDirty()) {
			try {
				Open put = acquire(f);
				try {
					put.getChannel().force(metaDataToo);
				} finally {
					requeue(put);
				}
			} catch (IOException e) {
				throw new MinetraException(MinetraException.IO_ERROR, e);
			}
		}
	}

	public int getMaxOpenFiles() {
		return maxOpenFiles;
	}

	public void setMaxOpenFiles(int maxOpenFiles) {
		// Non-positive values are ignored, but the pool is still trimmed to the current limit.
		if (maxOpenFiles > 0) {
			this.maxOpenFiles = maxOpenFiles;
		}
		for (;;) {
			final Open nextVictim;
			synchronized (this) {
				if (openCount <= this.maxOpenFiles) {
					break;
				}
				nextVictim = evictOldest();
			}
			nextVictim.closeQuietly();
		}
	}

	public static Logger getLogger() {
		return logger;
	}
}
