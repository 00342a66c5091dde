package com.minetra.util.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/** A {@link java.io.InputStream} that transforms a given {@link java.io.Reader} into
  * a stream of encoded bytes, according to a given {@link java.nio.charset.Charset}.
  */

public class ReaderInputStream extends InputStream {
	/** Constructs an <code>ReaderInputStream</code> that encodes the given <code>Reader</code>
	  * into a byte stream according to the given character set.
	  */
	public ReaderInputStream(Reader reader, String charset) {
		// Charset.forName throws for an unknown or illegal charset name, so a bad name fails here
		// at construction.
		this(reader, Charset.forName(charset));
	}
	
	private final Reader reader;
	private final CharsetEncoder encoder;
	/** Characters read from the reader, used as input for the encoder */
	private final CharBuffer encoderIn = CharBuffer.allocate(256);
	/** The byte buffer of bytes encoded but not yet read */
	private final ByteBuffer encoderOut = ByteBuffer.allocate(256);
	
	/** Constructs an <code>ReaderInputStream</code> that encodes the given <code>Reader</code>
	  * into a byte stream according to the given <code>Charset</code>.
	  */
	public ReaderInputStream(Reader reader, Charset charset) {
		// With REPLACE, characters that cannot be encoded come out as the charset's replacement
		// bytes and read never throws for them.
		this(reader, charset.newEncoder().
			onMalformedInput(CodingErrorAction.REPLACE).
			onUnmappableCharacter(CodingErrorAction.REPLACE));
	}
	
	/** Constructs an <code>ReaderInputStream</code> that encodes the given <code>Reader</code>
	  * into a byte stream according to the given <code>CharsetEncoder</code>.
	  */
	public ReaderInputStream(Reader reader, CharsetEncoder encoder) {
		this.reader = reader;
		this.encoder = encoder;
		// Reset so an encoder passed in after earlier use starts from a clean state.
		encoder.reset();
		
		// Both buffers start empty (limit 0), so the first read triggers a fill and encode.
		encoderIn.flip();  // available characters remaining
		encoderOut.flip(); // available bytes remaining
	}
	
	/** State of {@link #encoder} */
	private int state = 0;
	
	/** Fill encoderIn buffer. Return true if we reached the end of the reader stream */
	private boolean fillCharBuffer() throws IOException {
		char[] array = encoderIn.array(); // backing array of char buffer
		int pos = encoderIn.position();   // current position
		int len = encoderIn.limit() - pos; // number of remaining chars
		
		if (len > 0) {
			// Unconsumed characters move to the front so the encoder sees them joined with the new
			// input, e.g. the first half of a surrogate pair left at the end.
			System.arraycopy(array, pos, array, 0, len);
		}
		encoderIn.rewind(); // position 0, limit capacity
		
		// the range of available positions (0 .. capacity)
		int toRead = encoderIn.capacity() - len;
		int chars = reader.read(array, len, toRead);
		if (chars == -1) {
			encoderIn.limit(len); // limit encoderIn to the kept characters
			return true;
		} else {
			// Valid characters are the kept ones plus those just read, e.g. 10 kept + 246 read
			// gives limit 256.
			encoderIn.limit(len + chars);
			return false;
		}
	}
	
	/** Encode the next block of input characters into the output buffer. Return true if
	  * encoded bytes are available
	  */
	private boolean encodeNext() throws IOException {
		// possible values for state:
		// 0 = no end of input
		// 1 = end of reader reached
		// 2 = end of input notified to encoder
		// 3 = end of encoder output flushed
		
		encoderOut.clear(); // make room for more data

wloop:	while (true) {
			CoderResult coderResult;
			switch (state) {
			case 0:
				// encode the characters in the buffer
				coderResult = encoder.encode(encoderIn, encoderOut, false);
				// UNDERFLOW means the encoder needs more characters. Refill and retry; once the
				// reader ends, move on to the final encode.
				if (coderResult == CoderResult.UNDERFLOW) {
					if (fillCharBuffer()) {
						// end of input reached
						state = 1;
					}
					continue;
				}
				break;
			
			case 1:
				// The CharsetEncoder contract requires encode with endOfInput true before flush.
				// Both steps keep their state, so after an OVERFLOW the next call resumes at the
				// same step.
				coderResult = encoder.encode(encoderIn, encoderOut, true);
				if (coderResult != CoderResult.UNDERFLOW) {
					break;
				}
				state = 2;
				// fall through
			
			case 2:
				coderResult = encoder.flush(encoderOut);
				if (coderResult != CoderResult.UNDERFLOW) {
					break;
				}
				state = 3;
				encoderOut.flip();
				return encoderOut.hasRemaining();
			
			case 3:
				encoderOut.flip();
				return encoderOut.hasRemaining();
			
			default:
				throw new IOException("Internal error, endOfInput == " + state);
			}
			
			// A full output buffer is handed to the reader as is; the state is kept for the next
			// call.
			if (coderResult == CoderResult.OVERFLOW) {
				break wloop;
			}
			// Any other result is a malformed or unmappable error, reached only if the encoder
			// reports rather than replaces.
			coderResult.throwException();
		}

		encoderOut.flip();
		return encoderOut.hasRemaining();
	}
	
	private boolean hasBytesAvailable(ByteBuffer buf) throws IOException {
		// Encode more only once every buffered byte has been read.
		return buf.hasRemaining() || encodeNext();
	}
	
	/** Get the next byte available from this stream. */
	public int read() throws IOException {
		if (hasBytesAvailable(encoderOut)) {
			// The mask maps the byte to 0..255 so that -1 can only mean end of stream.
			return encoderOut.get() & 0xFF;
		} else {
			return -1;
		}
	}
	
	/** Copy the specified number of bytes from this stream into a byte array buffer.
	  * @return the number of bytes actually copied or -1 when the end of stream was reached
	  */
	public int read(byte b[], int off, int len) throws IOException {
		// -1 only when no byte at all is left; later ends return the partial count.
		if (!hasBytesAvailable(encoderOut)) {
			return -1;
		}

		int result = 0;
		while(true) {
			int remaining = encoderOut.remaining();
			if (len <= remaining) {
				encoderOut.get(b, off, len);
				result += len;
				break;
			}
			encoderOut.get(b, off, remaining);
			off = off + remaining;
			len = len - remaining;
			result += remaining;
			// End of encoded output: return what was copied so far.
			if (!encodeNext()) {
				break;
			}
		}
		return result;
	}
	
	/** Get the number of bytes currently available for reading. The value is
	  * exact. It is the number of bytes remaining in the internal buffer.
	  */
	public int available() throws IOException {
		// Only counts bytes already encoded; never reads from the reader.
		return encoderOut.remaining();
	}
	
	/** Close the underlying Reader. */
	public void close() throws IOException {
		reader.close();
	}
}
