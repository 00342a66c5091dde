/*
 * Declares one string write and reads for long, int, byte and boolean values.
 */
package minetra;

public interface TermDocs {
	public void writeString(String value);

	public long readLong();

	public int readInt();

	public byte readByte();

	public boolean readBoolean();
}
