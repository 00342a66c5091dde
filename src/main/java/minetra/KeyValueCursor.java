package minetra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Cursor over the values stored under one key of the tree at rootPage. nextValue holds a value
 * loaded ahead but not yet returned.
 */
public final class KeyValueCursor {
	private final AbstractSession session;
	private final long rootPage;
	public final byte key[];
	public byte[] value;
	public byte[] nextValue;
	public long createdTime;
	public long modifiedTime;
	public int flags;
	public int state;

	public KeyValueCursor(AbstractSession session, long rootpage, byte key[]) {
		this.session = session;
		this.rootPage = rootpage;
		this.key = key;
	}

	public void loadNext(int lock) {
		session.getTree(rootPage).writePageNode(this, lock);
	}

	public boolean hasNext(int lock) {
		// A value already loaded ahead is returned without going to the tree.
		if (nextValue != null)
			return true;
		loadNext(lock);
		return (nextValue != null);
	}

	public byte[] next(int lock) {
		if (!hasNext(lock))
			throw new NoSuchElementException();
		value = nextValue;
		// Clearing nextValue makes the following hasNext load again.
		nextValue = null;
		return value;
	}

	public int count() {
		// Counts through a new cursor with lock 0, so this cursor's position is unchanged.
		int lock = 0;
		KeyValueCursor iter = session.getTree(rootPage).readPageNode(key, lock);
		int n = 0;
		while (iter.hasNext(lock)) {
			iter.next(lock);
			n++;
		}
		return n;
	}

	private void readFields(DataInputStream in) throws IOException {
		int length = in.readInt();
		// A length of -1 stands for a null value, matching write.
		if (length == -1) {
			value = null;
		} else {
			value = new byte[length];
			in.readFully(value);
		}
		createdTime = in.readLong();
		modifiedTime = in.readLong();
		flags = in.readInt();
		state = in.readInt();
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
	 * Layout: root page, key length and bytes, value length (-1 for null) and bytes, both times,
	 * flags, state. read must use the same order.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeLong(rootPage);
		out.writeInt(key.length);
		out.write(key);
		if (value == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(value.length);
			out.write(value);
		}
		out.writeLong(createdTime);
		out.writeLong(modifiedTime);
		out.writeInt(flags);
		out.writeInt(state);
	}

	public void readNext(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length == -1) {
			nextValue = null;
		} else {
			nextValue = new byte[length];
			in.readFully(nextValue);
		}
		createdTime = in.readLong();
		modifiedTime = in.readLong();
		flags = in.readInt();
		state = in.readInt();
	}

	/**
	 * Mirrors readNext and writes no key or root page.
	 */
	public void writeNext(DataOutputStream out) throws IOException {
		if (nextValue == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(nextValue.length);
			out.write(nextValue);
		}
		out.writeLong(createdTime);
		out.writeLong(modifiedTime);
		out.writeInt(flags);
		out.writeInt(state);
	}
}
