/*
 * Turns xs:hexBinary text into bytes and back, and compares the result with other binary values.
 * Parsing goes two characters at a time into a byte array, toString prints that array as uppercase
 * hex, and equalTo compares the raw bytes.
 */
package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

import java.util.Arrays;

public class HexBinaryValue extends SimpleValue {

	private final byte[] bytes;

	/**
	 * Two hex digits per byte, for example "0AFF" gives {0x0A, (byte) 0xFF}. '-' and '+' are
	 * rejected explicitly because Integer.valueOf accepts a leading sign.
	 */
	public HexBinaryValue(String value) {
		int l = value.length();
		// An odd length such as "ABC" is rejected before decoding, since the last pair would be
		// incomplete.
		if (l % 2 != 0)
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "malformed xs:hexBinary, contains an odd number of characters: " + value);
		if (value.indexOf('-') != -1)
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "malformed xs:hexBinary, contains a non-hxe character: -");
		if (value.indexOf('+') != -1)
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "malformed xs:hexBinary, contains a non-hxe character: +");
		try {
			bytes = new byte[l / 2];
			for (int i = 0; i < l; i = i + 2) {
				// Each pair is read in base 16 as an int from 0 to 255, and byteValue keeps only
				// the low 8 bits, so "FF" is stored as -1.
				bytes[i / 2] = Integer.valueOf(value.substring(i, i + 2), 16).byteValue();
			}
		} catch (NumberFormatException e) {
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "malformed xs:hexBinary, contains non hex character pairs: " + value);
		}
	}

	public HexBinaryValue(byte[] bytes) {
		super();
		// The array is kept as passed and handed out again by getBytes, so later changes to it
		// show in this value.
		this.bytes = bytes;
	}

	public short getValueType() {
		return 335;
	}

	public String getTypeName() {
		return "xs:hexBinary";
	}

	public short getNodeType() {
		return 335;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public boolean equalTo(XPathValue value, Collator cl) {
		// A Base64BinaryValue holding the same bytes compares equal. Any other type throws instead
		// of returning false.
		switch (value.getNodeType()) {
		case 334:
			return Arrays.equals(bytes, ((Base64BinaryValue) value).getBytes());
		case 335:
			return Arrays.equals(bytes, ((HexBinaryValue) value).bytes);
		default:
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " + getTypeName() + " and " + value.getTypeName());
		}

	}

	public String toString() {
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		String hex = "0123456789ABCDEF";
		for (byte b : bytes) {
			// The byte widens with its sign before the shift, and the mask with 15 keeps only the
			// high nibble, so (byte) 0xAB gives 10 and prints 'A'.
			sb.append(hex.charAt(b >>> 4 & 15));
			sb.append(hex.charAt(b & 15));
		}
		return sb.toString();
	}

}
