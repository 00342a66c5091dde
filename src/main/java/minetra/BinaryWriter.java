/*
 * Encodes primitives, strings, page nodes and raw streams onto an OutputStream in a compact
 * variable-length format. Ints and longs use a prefix byte whose leading one bits give the count
 * of extra bytes. Strings are length-prefixed and encode each char in one to three bytes. Nodes
 * are a type byte followed by their own writeContent output. A marker int is written at
 * construction and again on each flush, and the many overloads all funnel into these encoders.
 */
package minetra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Utility class to write binary data.
 *
 */
public final class BinaryWriter
{
	private final OutputStream out;

	/**
	 * Page ids of NameTables already written in full by writeNode, keyed by the NameTable's equals
	 * and hashCode; entries are never removed.
	 */
	private final HashMap<NameTable,Long> nodeIds = new HashMap<NameTable,Long>() ;

	public BinaryWriter(OutputStream s) throws IOException
	{
		out = s;
		writeHeader();
	}

	public void writeBoolean(boolean value) throws IOException
	{
		out.write(value ? 1 : 0);
	}

	public void writeByte(byte value) throws IOException
	{
		out.write(value);
	}

	/**
	 * Values 0 to 2^28-1 take 1 to 4 bytes, e.g. 300 takes the two-byte branch as 0x81 then 0x2C;
	 * OutputStream.write keeps only the low 8 bits, so no masking is needed.
	 */
	public void writeInt(int value) throws IOException
	{
		if (value >= 0)
		{
			// 7 bits in the first byte
			if (value < 1 << 7)
			{
				out.write(value);
				return;
			}

			// 14 bits in the first 2 bytes
			if (value < 1 << 14)
			{
				out.write(0x80 | (value >>> 8));
				out.write(value);
				return;
			}

			// 21 bits in the first 3 bytes
			if (value < 1 << 21)
			{
				out.write(0xC0 | (value >>> 16));
				out.write(value >>> 8);
				out.write(value);
				return;
			}

			// 28 bits in the first 4 bytes
			if (value < 1 << 28)
			{
				out.write(0xE0 | (value >>> 24));
				out.write(value >>> 16);
				out.write(value >>> 8);
				out.write(value);
				return;
			}
		}

		// everything else: a full int
		// values < 0 and values of 28 bits or more always execute this
		out.write(0xF0);
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}

	/**
	 * Same scheme as writeInt extended to nine bytes, but here a 0xF0..0xF7 prefix starts a
	 * five-byte long while writeInt uses 0xF0 for its full form, so a reader must know which
	 * method wrote a number.
	 */
	public void writeLong(long value) throws IOException
	{
		if (value >= 0)
		{
			// 7 bits in the first byte
			if (value < 1L << 7)
			{
				out.write((int) value);
				return;
			}

			// 14 bits in the first 2 bytes
			if (value < 1L << 14)
			{
				out.write(0x80 | (int) (value >>> 8));
				out.write((int) value);
				return;
			}

			// 21 bits in the first 3 bytes
			if (value < 1L << 21)
			{
				out.write(0xC0 | (int) (value >>> 16));
				out.write((int) (value >>> 8));
				out.write((int) value);
				return;
			}

			// 28 bits in the first 4 bytes
			if (value < 1L << 28)
			{
				out.write(0xE0 | (int) (value >>> 24));
				out.write((int) (value >>> 16));
				out.write((int) (value >>> 8));
				out.write((int) value);
				return;
			}

			// 35 bits in the first 5 bytes
			if (value < 1L << 35)
			{
				out.write(0xF0 | (int) (value >>> 32));
				out.write((int) (value >>> 24));
				out.write((int) (value >>> 16));
				out.write((int) (value >>> 8));
				out.write((int) value);
				return;
			}

			// 42 bits in the first 6 bytes
			if (value < 1L << 42)
			{
				out.write(0xF8 | (int) (value >>> 40));
				out.write((int) (value >>> 32));
				out.write((int) (value >>> 24));
				out.write((int) (value >>> 16));
				out.write((int) (value >>> 8));
				out.write((int) value);
				return;
			}

			// 49 bits in the first 7 bytes
			if (value < 1L << 49)
			{
				out.write(0xFC | (int) (value >>> 48));
				out.write((int) (value >>> 40));
				out.write((int) (value >>> 32));
				out.write((int) (value >>> 24));
				out.write((int) (value >>> 16));
				out.write((int) (value >>> 8));
				out.write((int) value);
				return;
			}

			// 56 bits in the first 8 bytes
			if (value < 1L << 56)
			{
				out.write(0xFE);
				out.write((int) (value >>> 48));
				out.write((int) (value >>> 40));
				out.write((int) (value >>> 32));
				out.write((int) (value >>> 24));
				out.write((int) (value >>> 16));
				out.write((int) (value >>> 8));
				out.write((int) value);
				return;
			}
		}

		// everything else: a full long
		// values < 0 always execute this
		out.write(0xFF);
		out.write((int) (value >>> 56));
		out.write((int) (value >>> 48));
		out.write((int) (value >>> 40));
		out.write((int) (value >>> 32));
		out.write((int) (value >>> 24));
		out.write((int) (value >>> 16));
		out.write((int) (value >>> 8));
		out.write((int) value);
	}

	/**
	 * Null is the single byte 0, so non-null strings store length+1 and the empty string is the
	 * byte 1. Chars below 127 take one byte as ch+1 ('A', 65, becomes 66), chars below 16384 take
	 * two bytes with a 0x80..0xBF prefix, and the rest take 0xC0 plus two bytes.
	 */
	public void writeString(String value) throws IOException
	{
		if (value == null)
		{
			out.write(0);
		}
		else
		{
			int len = value.length();
			writeInt(len + 1);

			// write chars
			for (int i = 0; i < len; ++i)
			{
				int ch = value.charAt(i);

				// write char, simple version for 7 bits
				if (ch < 127)
				{
					out.write(ch + 1);
					continue;
				}

				// write char, 14 bits version
				if (ch < 16384)
				{
					out.write(0x80 | (ch >>> 8));
					out.write(ch);
					continue;
				}

				// write char, full 16 bits version
				out.write(0xC0);
				out.write(ch >>> 8);
				out.write(ch);
			}
		}
	}

	public void writeValue(PageNode obj) throws IOException
	{
		// The int -128 goes out as its low byte 0x80, the marker for a null value.
		if (obj == null)
			out.write(-128);
		else
		{
			// The type byte comes first so a reader can choose how to decode the content that
			// follows.
			int typebyte = obj.getSlotType();
			out.write(typebyte);
			obj.writeContent(this);
		}
	}

	/**
	 * Copies bytes up to end of stream with no length prefix or end marker and leaves the input
	 * stream open.
	 */
	public void writeStream(InputStream in) throws IOException
	{
		byte[] buf = new byte[512];
		int bytes;
		while ((bytes = in.read(buf)) != -1) out.write(buf, 0, bytes);
	}

	/**
	 * The first write of a NameTable emits its page id and then its full value; later writes emit
	 * only the page id.
	 */
	public void writeNode(NameTable namebase) throws IOException
	{
		Long key = nodeIds.get(namebase);
		if (key == null)
		{
			long page = namebase.getPageId();
			writeLong(page);
			writeValue((PageNode) namebase);
			// Recorded only after writeValue returns, so a write that throws leaves the node
			// unmarked.
			nodeIds.put(namebase, page);
		}
		else
			writeLong(key.longValue());
	}

	private void writeHeader() throws IOException
	{
		// The constant is negative as an int, so writeInt always emits it in the five-byte 0xF0
		// form.
		writeInt(0xDEADBEEF);
	}

	public void flush() throws IOException
	{
		writeHeader();
		out.flush();
	}

	// The record writers call the writers above through these overloads too.

	public void write(byte value) throws IOException
	{
		writeByte(value);
	}

	public void write(int value) throws IOException
	{
		writeInt(value);
	}

	public void write(long value) throws IOException
	{
		writeLong(value);
	}

	public void write(String value) throws IOException
	{
		writeString(value);
	}

	/**
	 * Chosen by static type: a PageNode argument is written in full each time, without
	 * writeNode(NameTable)'s page-id caching.
	 */
	public void writeNode(PageNode value) throws IOException
	{
		writeValue(value);
	}

	public void writeCatalog(PageNode node) throws IOException
	{
		writeValue(node);
	}

	public void writeLibraryChild(PageNode node) throws IOException
	{
		writeValue(node);
	}

	public void writeRecord(PageNode node) throws IOException
	{
		writeValue(node);
	}

	public void writeLibrary(PageNode node) throws IOException
	{
		writeValue(node);
	}

	public void writeDocument(PageNode node) throws IOException
	{
		writeValue(node);
	}

	public void writeReference(PageNode node) throws IOException
	{
		writeValue(node);
	}

	public void writeTreeNode(PageNode node) throws IOException
	{
		writeValue(node);
	}

	public void writeOperation(SlotOperation operation) throws IOException
	{
		writeValue(operation);
	}

	public void write(PageNode value) throws IOException
	{
		writeValue(value);
	}
}
