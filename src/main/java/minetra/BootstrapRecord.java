/*
 * Encodes changes to databases, segments, the password and the key as byte records, and applies
 * them again through ServerCore. Every builder delegates to buildRecord. buildRecord writes a
 * 34-byte header: byte 0 is 17, byte 1 is the type, ints at 2, 6, 10 and 14 hold nbr, catType,
 * version and date, and ints at 18, 22, 26 and 30 hold the char counts of up to four strings. The
 * string chars follow at offset 34, two bytes each. replay reads the same layout back with
 * readString and dispatches on the type byte. writeString, readString and stringByteLength must
 * agree on this layout, or string offsets drift.
 */
package minetra;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Builds and replays bootstrap log records that describe changes to the
 * databases and segments of a federation.
 */
public final class BootstrapRecord
{

	// kind of record, stored in the second byte
	private static final int ARCHITECTURE_KEY = 0x01;

	private static final int PASSWORD = 0x02;

	private static final int ADD_SEGMENT = 0x03;

	/**
	 * Replayed by creating a segment in an existing database; the number field carries the local
	 * flag as 1 or 0.
	 */
	private static final int ADD_DBI = 0x04;

	private static final int DROP_SEGMENT = 0x05;

	/**
	 * Replayed by creating a database from the path stored in the second string.
	 */
	private static final int ADD_FEDERATION = 0x06;

	private static final int DROP_DBI = 0x07;

	/**
	 * Holds only static helpers, so no instances are made.
	 */
	private BootstrapRecord()
	{
	}

	/**
	 * Bytes a string takes in the data area, two per char. A null string takes none, matching
	 * writeString, which writes no data for null.
	 */
	private static int stringByteLength(String str)
	{
		return str == null ? 0 : 2 * str.length();
	}

	/**
	 * Writes the char count, or -1 for null, at nrPos and the chars as 16-bit values from dataPos.
	 * It returns the position after them, so the next string starts directly behind.
	 */
	private static int writeString(byte[] record, int nrPos, int dataPos, String str)
	{
		if (str == null)
		{
			PageHandle.writeInt(record, nrPos, -1);
		}
		else
		{
			int nr = str.length();
			PageHandle.writeInt(record, nrPos, nr);
			for (int i = 0; i < nr; i++)
			{
				PageHandle.writeShort(record, dataPos, str.charAt(i));
				dataPos += 2;
			}
		}
		return dataPos;
	}

	/** fix size header for all records */
	private static byte[] buildRecord(int type, int nbr, int catType, int version, int date, String dbName, String seg2, String path, String multi)
	{
		int s1 = stringByteLength(dbName);
		int s2 = stringByteLength(seg2);
		int s3 = stringByteLength(path);
		int s4 = stringByteLength(multi);
		// Example: createKeyRecord("ab") gives 34 + 4 = 38 bytes, with marker 17, the type, four
		// zero ints, count 2 at offset 18, -1 at offsets 22, 26 and 30, and the two chars at bytes
		// 34 to 37.
		int recLen = 2 + 32 + s1 + s2 + s3 + s4;

		byte[] record = new byte[recLen];
		PageHandle.writeByte(record, 0, 17);
		PageHandle.writeByte(record, 1, type);
		PageHandle.writeInt(record, 2, nbr);
		PageHandle.writeInt(record, 6, catType);
		PageHandle.writeInt(record, 10, version);
		PageHandle.writeInt(record, 14, date);

		int dataPos = 2 + 32; // string data follows the fixed header
		dataPos = writeString(record, 18, dataPos, dbName);
		dataPos = writeString(record, 22, dataPos, seg2);
		dataPos = writeString(record, 26, dataPos, path);
		dataPos = writeString(record, 30, dataPos, multi);
		return record;
	}

	public static byte[] createKeyRecord(String key)
	{
		return buildRecord(ARCHITECTURE_KEY, 0, 0, 0, 0, key, null, null, null);
	}

	public static byte[] createPasswordRecord(String password)
	{
		return buildRecord(PASSWORD, 0, 0, 0, 0, password, null, null, null);
	}

	public static byte[] createSegmentRecord(int segmentNrInDB, String dbName, String segmentName, String segmentPath)
	{
		return buildRecord(ADD_SEGMENT, segmentNrInDB, 0, 0, 0, dbName, segmentName, segmentPath, null);
	}

	public static byte[] createDatabaseRecord(String dbName, String segment, String path, boolean local)
	{
		return buildRecord(ADD_DBI, local ? 1 : 0, 0, 0, 0, dbName, segment, path, null);
	}

	public static byte[] createDropSegmentRecord(String dbName, String segmentName)
	{
		return buildRecord(DROP_SEGMENT, 0, 0, 0, 0, dbName, segmentName, null, null);
	}

	public static byte[] createPathRecord(String dbName, String system)
	{
		return buildRecord(ADD_FEDERATION, 0, 0, 0, 0, dbName, system, null, null);
	}

	public static byte[] createDropDatabaseRecord(String database)
	{
		return buildRecord(DROP_DBI, 0, 0, 0, 0, database, null, null, null);
	}

	/**
	 * A count of -1 yields null. The cast to char restores each 16-bit value written by
	 * writeShort, including values above 0x7FFF.
	 */
	public static String readString(byte[] record, int nrPos, int dataPos)
	{
		int nr = PageHandle.readInt(record, nrPos);
		if (nr == -1)
		{
			return null;
		}
		char[] chars = new char[nr];
		for (int i = 0; i < nr; i++)
		{
			chars[i] = (char) PageHandle.readShort(record, dataPos);
			dataPos += 2;
		}
		return new String(chars);
	}

	public static void replay(ServerCore core, byte[] record, MinetraFederationFactoryIf.PathMapper pathMapper) throws IOException
	{
		// Dispatch uses only the type byte. Only the first three strings are decoded, since none
		// of the replayed types reads the fourth.
		int first = PageHandle.readUnsignedByte(record, 1);
		int nbr = PageHandle.readInt(record, 2);
		int nrPos = 18;
		// String data starts after the 16-byte block of counts at offsets 18 to 33. Adding each
		// string's byte length keeps dataPos in step with what buildRecord wrote.
		int dataPos = nrPos + 16;
		String s1 = readString(record, nrPos, dataPos);
		dataPos += stringByteLength(s1);
		nrPos += 4;
		String s2 = readString(record, nrPos, dataPos);
		dataPos += stringByteLength(s2);
		nrPos += 4;
		String s3 = readString(record, nrPos, dataPos);
		dataPos += stringByteLength(s3);

		switch (first)
		{
		case ADD_SEGMENT:
			Database p = core.getDatabase2(s1);
			ServerSegment seg = p.getSegment(s2);
			// When a mapper is given, it may replace the stored path using the database and
			// segment names before the data file is created; nbr carries the segment number.
			if (pathMapper != null)
			{
				s3 = pathMapper.getPath(s3, s1, s2);
			}
			seg.createDatafile(null, s3, 0L, true, nbr);
			break;
		case ADD_DBI:
			p = core.getDatabase2(s1);
			if (pathMapper != null)
			{
				s3 = pathMapper.getPath(s3, s1, s2);
			}
			// nbr holds the local flag written by createDatabaseRecord.
			p.createSegment(null, s2, s3, 0L, nbr != 0, true);
			break;
		case ADD_FEDERATION:
			if (pathMapper != null)
			{
				// Here the second string is the path, mapped with default as the segment name.
				s2 = pathMapper.getPath(s2, s1, "default");
			}
			core.createDatabase(null, s1, null, s2, 0L, true);
			break;
		case PASSWORD:
			core.setPassword(s1, true);
			break;
		case ARCHITECTURE_KEY:
			// write architecture key
			core.setLicenseKey(s1, true);
			break;
		case DROP_DBI:
			core.dropDatabase(s1, true);
			return;
		case DROP_SEGMENT:
			p = core.findDatabase(s1);
			// A missing database or segment ends replay quietly instead of throwing.
			if (p == null)
			{
				return;
			}

			seg = p.getSegment(s2);
			if (seg == null)
			{
				return;
			}

			seg.commit(true);
			break;
		default:
			// Any other type byte stops replay with an exception that names the type.
			throw new MinetraException(2, "Unknown bootstrap log record type " + first);
		}
	}

}
