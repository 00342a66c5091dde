/*
 * Walks the values stored under one key of the tree at rootPage, fetching one value ahead through
 * the tree's loadNextValue, which is handed this cursor. next returns the prefetched value and
 * clears it, so the following hasNext fetches again. The position fields let a cursor be saved and
 * restored. write and read carry the last returned value, while writeNext and readNext carry the
 * prefetched one.
 */
package minetra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Cursor over the values stored under one key of the tree at rootPage. currentValue holds a value
 * loaded ahead but not yet returned.
 */
public final class KeyValueCursor {
	private final AbstractSession session;
	private final long rootPage;
	public final byte key[];
	public byte[] lastValue;
	public byte[] currentValue;
	/**
	 * pageLsn, pageId, keyIndex and valueOffset are the position fields, saved and restored
	 * together with either value.
	 */
	public long pageLsn;
	public long pageId;
	public int keyIndex;
	public int valueOffset;

	public KeyValueCursor(AbstractSession session, long rootpage, byte key[]) {
		this.session = session;
		this.rootPage = rootpage;
		this.key = key;
	}

	public void loadNext(int lock) {
		session.getTree(rootPage).loadNextValue(this, lock);
	}

	public boolean hasNext(int lock) {
		// A value already prefetched is reported without touching the tree, so repeated hasNext
		// calls fetch at most once.
		if (currentValue != null)
			return true;
		loadNext(lock);
		return (currentValue != null);
	}

	public byte[] next(int lock) {
		if (!hasNext(lock))
			throw new NoSuchElementException();
		lastValue = currentValue;
		// Clearing currentValue makes the following hasNext load again.
		currentValue = null;
		return lastValue;
	}

	public int count() {
		int lock = 0;
		// Counts with a fresh cursor on the same key, so this cursor's position and prefetched
		// value stay as they are; the result is 0 for a key with no values.
		KeyValueCursor iter = session.getTree(rootPage).openValueCursor(key, lock);
		int n = 0;
		while (iter.hasNext(lock)) {
			iter.next(lock);
			n++;
		}
		return n;
	}

	private void readFields(DataInputStream in) throws IOException {
		int length = in.readInt();
		// A length of -1 stands for a null value, matching what write stores.
		if (length == -1) {
			lastValue = null;
		} else {
			lastValue = new byte[length];
			in.readFully(lastValue);
		}
		pageLsn = in.readLong();
		pageId = in.readLong();
		keyIndex = in.readInt();
		valueOffset = in.readInt();
	}

	public static KeyValueCursor read(AbstractSession session, DataInputStream in) throws IOException {
		long rootpage = in.readLong();
		int length = in.readInt();
		byte[] key = new byte[length];
		in.readFully(key);
		KeyValueCursor iter = new KeyValueCursor(session, rootpage, key);
		iter.readFields(in);
		return iter;
	}

	/**
	 * Layout: root page, key length and bytes, value length (-1 for null) and bytes, page lsn and id,
	 * keyIndex, valueOffset. read must use the same order.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeLong(rootPage);
		out.writeInt(key.length);
		out.write(key);
		if (lastValue == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(lastValue.length);
			out.write(lastValue);
		}
		out.writeLong(pageLsn);
		out.writeLong(pageId);
		out.writeInt(keyIndex);
		out.writeInt(valueOffset);
	}

	public void readNext(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length == -1) {
			currentValue = null;
		} else {
			currentValue = new byte[length];
			in.readFully(currentValue);
		}
		pageLsn = in.readLong();
		pageId = in.readLong();
		keyIndex = in.readInt();
		valueOffset = in.readInt();
	}

	public void writeNext(DataOutputStream out) throws IOException {
		if (currentValue == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(currentValue.length);
			out.write(currentValue);
		}
		out.writeLong(pageLsn);
		out.writeLong(pageId);
		out.writeInt(keyIndex);
		out.writeInt(valueOffset);
	}
}
