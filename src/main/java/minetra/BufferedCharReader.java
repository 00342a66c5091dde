/*
 * Reads characters from a Reader into a growable buffer and keeps every character from the mark
 * onward, so getToken can return the text read since the last peek. read refills only when
 * position reaches limit. fillBuffer either grows the buffer, when the mark is at zero, or slides
 * the marked text to the front. bufferOffset adds up the characters dropped from the front, so
 * getOffset stays an absolute offset in the input.
 */
package minetra;

import java.io.IOException;
import java.io.Reader;

public final class BufferedCharReader implements CharReader {
	public char buffer[] = null;
	public int limit = 0;
	public int position = 0;
	public int markPosition = 0;
	public int bufferOffset = 0;
	public Reader reader;

	public BufferedCharReader(Reader in) {
		reader = in;
	}

	public final char read() throws IOException {
		if (position >= limit) {
			fillBuffer();
		}
		return buffer[position++];
	}

	/**
	 * Example: with limit 2048 and mark 2000, the 48 marked chars move to index 0 and bufferOffset
	 * grows by 2000. Up to 2000 new chars are then read after them. End of input throws instead of
	 * returning a sentinel.
	 */
	private final void fillBuffer() throws IOException {
		int newPos = limit - markPosition;

		if (markPosition == 0) {
			if (buffer == null) {
				// setup initial buffer of 2048 chars
				buffer = new char[2048];
			} else if (limit == buffer.length) {
				// buffer is full: double its size
				char newbuffer[] = new char[buffer.length * 2];
				System.arraycopy(buffer, 0, newbuffer, 0, limit);
				buffer = newbuffer;
			}
		} else {
			// shift the data from the mark onward to the start of the buffer
			System.arraycopy(buffer, markPosition, buffer, 0, newPos);
		}
		limit = newPos;
		position = newPos;
		bufferOffset += markPosition;
		markPosition = 0;
		int read = reader.read(buffer, newPos, buffer.length - newPos);
		if (read == -1) {
			throw new IOException("read past eof");
		} else {
			limit += read;
		}
	}

	/**
	 * Moving the mark first makes the next token begin with the char this call returns.
	 */
	public final char peek() throws IOException {
		markPosition = position;
		return read();
	}

	public final void skip(int n) {
		// Steps back over n chars already read, so they are returned again.
		position -= n;
	}

	public final String getToken() {
		return new String(buffer, markPosition, position - markPosition);
	}

	public final int getLine() {
		return bufferOffset + position;
	}

	public final int getColumn() {
		return 1;
	}

	public final int getOffset() {
		return bufferOffset + markPosition;
	}

	public final int getMark() {
		return 1;
	}
}
