/*
 * Walks the keys of the B-tree rooted at rootPage in either direction and stops at an optional end
 * key. Keys are fetched lazily: hasNext asks the tree's seekNextKey to fill currentKey, next hands
 * that key out as lastKey, and lockCurrent opens a value cursor on the last key. The key fields
 * and the public position fields pageLsn, pageId and keyIndex can be written to a stream and read
 * back to resume the scan.
 */
package minetra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;

public final class KeyIterator {
	public byte[] lastKey;
	public byte[] currentKey;
	public long pageLsn;
	public long pageId;
	public int keyIndex;
	public final boolean descending;
	private final long rootPage;
	private final byte[] endKey;
	private final int endBound;
	private final AbstractSession session;

	public KeyIterator(final AbstractSession session, final long rootPage, final byte[] endKey,
			final boolean endPrefix, final boolean endExclusive, final boolean descending) {
		this.session = session;
		this.rootPage = rootPage;
		this.endKey = endKey;
		// Threshold for the comparison in inRange. Example: an ascending scan with endExclusive
		// true gets 1, and an inclusive ascending scan with endPrefix false gets 0.
		endBound = endExclusive == descending ? (endPrefix ? -1 : 0) : 1;
		this.descending = descending;
	}

	public void seek() {
		session.getTree(rootPage).seekNextKey(this);
	}

	/**
	 * A key passes when (cmp < endBound) equals descending, where cmp compares endKey with the
	 * key. Example: in an ascending exclusive scan (endBound 1), a key equal to endKey gives cmp
	 * 0. Then 0 < 1 is true, which differs from descending (false), so the key is cleared and
	 * rejected.
	 */
	public boolean inRange() {
		if (endKey == null) {
			return true;
		} else {
			int cmp = PageBTree.compareKeys(endKey, currentKey);
			if (cmp < endBound == descending) {
				return true;
			} else {
				currentKey = null;
				return false;
			}
		}
	}

	public boolean hasNext() {
		if (currentKey != null) {
			return true;
		} else {
			seek();
			return currentKey != null;
		}
	}

	/**
	 * next must be called before lockCurrent, which throws IllegalStateException while lastKey is
	 * null.
	 */
	public byte[] next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		} else {
			lastKey = currentKey;
			currentKey = null;
			return lastKey;
		}
	}

	public KeyValueCursor lockCurrent(final int lockType) {
		if (lastKey == null) {
			throw new IllegalStateException();
		} else {
			return session.getTree(rootPage).openValueCursor(lastKey, lockType);
		}
	}

	/**
	 * The restored iterator has no end key, so inRange accepts every key. The fields are read in
	 * the same order that write emits them.
	 */
	public static KeyIterator read(final AbstractSession session, final DataInputStream input) throws IOException {
		final long rootpage = input.readLong();
		final boolean descending = input.readBoolean();
		final KeyIterator iterator = new KeyIterator(session, rootpage, null, false, false, descending);
		iterator.readFields(input);
		return iterator;
	}

	private void readFields(final DataInputStream input) throws IOException {
		final int len = input.readInt();
		if (len == -1) {
			lastKey = null;
		} else {
			lastKey = new byte[len];
			input.readFully(lastKey);
		}
		this.pageLsn = input.readLong();
		this.pageId = input.readLong();
		this.keyIndex = input.readInt();
	}

	public void write(final DataOutputStream output) throws IOException {
		output.writeLong(rootPage);
		output.writeBoolean(descending);
		if (lastKey == null) {
			output.writeInt(-1);
		} else {
			output.writeInt(lastKey.length);
			output.write(lastKey);
		}
		output.writeLong(pageLsn);
		output.writeLong(pageId);
		output.writeInt(keyIndex);
	}

	/**
	 * Pairs with writeFields. A restored currentKey that lies past the end bound is cleared by
	 * inRange.
	 */
	public void readState(final DataInputStream input) throws IOException {
		final int len = input.readInt();
		if (len == -1) {
			currentKey = null;
		} else {
			currentKey = new byte[len];
			input.readFully(currentKey);
			inRange();
		}
		this.pageLsn = input.readLong();
		this.pageId = input.readLong();
		this.keyIndex = input.readInt();
	}

	public void writeFields(final DataOutputStream output) throws IOException {
		if (currentKey == null) {
			output.writeInt(-1);
		} else {
			output.writeInt(currentKey.length);
			output.write(currentKey);
		}
		output.writeLong(pageLsn);
		output.writeLong(pageId);
		output.writeInt(keyIndex);
	}
}
