package com.minetra.util.interfaces;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/** An <code>OutputStream</code> that transforms incoming bytes of a given
  * character set into another character stream and writes them to
  * a given <code>Writer</code>.
  * The bytes are decoded using the given <code>CharsetDecoder</code>.
  *
  * @see java.io.OutputStream
  * @see java.io.Writer
  */

public class WriterOutputStream extends OutputStream {
	/** Construct a <code>WriterOutputStream</code> which takes the incoming binary
	  * input and writes the decoded characters to the given <code>Writer</code>.
	  * A character decoder is constructed from the given character set name.
	  */
	public WriterOutputStream(Writer writer, String charset) {
		// Charset.forName throws for an unknown or illegal name, so a bad charset fails at
		// construction.
		this(writer, Charset.forName(charset));
	}
	
	/** Takes the incoming byte stream and writes the decoded characters to
	  * the given <code>Writer</code>. This is a convenience constructor which
	  * replaces malformed and unmappable input.
	  */
	public WriterOutputStream(Writer writer, Charset charset) {
		// REPLACE makes malformed or unmappable bytes decode to the replacement character instead
		// of throwing.
		this(writer, charset.newDecoder().
			onMalformedInput(CodingErrorAction.REPLACE).
			onUnmappableCharacter(CodingErrorAction.REPLACE));
	}
	
	/** Takes the incoming stream of bytes and writes the characters as soon
	  * as they are available to the given <code>Writer</code>.
	  */
	public WriterOutputStream(Writer writer, CharsetDecoder decoder) {
		this.writer = writer;
		this.decoder = decoder;
		// Reset so a previously used decoder starts from a clean state.
		decoder.reset();
	}
	
	private final Writer writer;
	private final CharsetDecoder decoder;
	/** Buffer of bytes as input to the decoder.
	  * Between calls it is in "write mode" (use put/hasRemaining etc).
	  */
	private final ByteBuffer byteBuffer = ByteBuffer.allocate(256);
	/** Buffer of characters for the output to the writer.
	  * It is always in "write mode" (use put/hasRemaining etc).
	  */
	private final CharBuffer charBuffer = CharBuffer.allocate(256);
	
	/** Output all characters from charBuffer that have been decoded but not yet written to
	  * the writer. Called by several methods of this class.
	  */
	private void flushCharBuffer() throws IOException {
		// write the current content
		writer.write(charBuffer.array(), 0, charBuffer.position());
		// reset to write mode (position 0, limit capacity)
		charBuffer.clear();
	}
	
	/** Decode all bytes from the byte buffer. endOfInput is 0 while more input may follow,
	  * 1 to signal the end of input to the decoder and 2 to flush the decoder.
	  */
	private void decodeInput(int endOfInput) throws IOException {
		
		// set byteBuffer to read mode (limit to position, position 0)
		byteBuffer.flip();
		
// Loop until the decoder has taken all the input it can, writing out charBuffer whenever it fills.
wloop:	while (true) {
			CoderResult coderResult;
			switch (endOfInput) {
			case 0: // no end of the input
				// decode the bytes in the buffer, position will be set to end of decoded part
				coderResult = decoder.decode(byteBuffer, charBuffer, false);
				break;
			
			case 1: // end of input reached, call decoder again with endOfInput == true
				coderResult = decoder.decode(byteBuffer, charBuffer, true);
				break;
			
			case 2: // end of input notified to decoder, no more output expected, flush decoder
				// The CharsetDecoder contract requires this flush only after a decode call with
				// endOfInput true, so close runs step 1 before step 2.
				coderResult = decoder.flush(charBuffer);
				break;
			
			default:
				throw new IOException("Internal error, endOfInput == " + endOfInput);
			}
			
			// UNDERFLOW leaves any incomplete byte sequence unread. It moves to the front and the
			// buffer returns to write mode behind it. For example, 2 bytes of a 3-byte UTF-8
			// character end up at 0..1 with position 2.
			if (coderResult == CoderResult.UNDERFLOW) {
				// move undecoded bytes to the beginning
				int pos = byteBuffer.position();
				int len = byteBuffer.limit() - pos;
				byteBuffer.clear(); // position at the beginning of the buffer
				if (len > 0) {
					byte[] ba = byteBuffer.array();
					System.arraycopy(ba, pos, ba, 0, len);
					// set position behind the undecoded bytes
					byteBuffer.position(len);
				}
				break wloop;
			}
			
			// OVERFLOW means charBuffer is full; empty it to the writer and decode again.
			if (coderResult == CoderResult.OVERFLOW) {
				// flush the current decoded characters to the writer
				flushCharBuffer();
			} else {
				coderResult.throwException();
			}
		} // wloop
	}
	
	/** Decode the bytes collected in byteBuffer into charBuffer.
	  * The charset decoder may buffer characters, so this method must be called
	  * repeatedly to get all decoded chars. It may be flushed by calling flush().
	  */
	private void decodePending() throws IOException {
		// Decoded characters stay in charBuffer; they reach the writer only when it overflows, or
		// on flush or close.
		decodeInput(0);
	}
	
	/** Write a single byte to the stream. The byte is appended to an internal buffer
	  * and will be decoded as soon as possible.
	  */
	public void write(int b) throws IOException {
		// Bytes are only buffered until the buffer is full, so nothing reaches the writer before
		// 256 bytes or a flush.
		if (!byteBuffer.hasRemaining()) {
			// apparently, byteBuffer is full
			// decode the pending bytes into the charBuffer
			decodePending();
		}
		byteBuffer.put((byte) b);
	}
	
	/** Write a buffer to the output stream. At most <code>len</code> bytes of
	  * the buffer <code>b</code> starting at offset <code>off</code> are copied
	  * to an internal byte buffer and then decoded.
	  */
	public void write(byte b[], int off, int len) throws IOException {
		// decode any pending bytes, excess chars go into charBuffer
		if (!byteBuffer.hasRemaining()) {
			decodePending();
		}
		while(true) {
			int remaining = byteBuffer.remaining();
			if (len <= remaining) {
				byteBuffer.put(b, off, len);
				break;
			}
			byteBuffer.put(b, off, remaining);
			off = off + remaining;
			len = len - remaining;
			// Copy the input in chunks that fit, decoding after each full buffer.
			decodePending();
		}
	}
	
	/** Flush all output to the underlying writer, including pending decoded characters.
	  * An IOException may be thrown if a character is malformed or cannot be mapped
	  * depending on the decoder settings.
	  */
	public void flush() throws IOException {
		// decode any pending bytes, excess characters go into charBuffer
		decodePending();
		// Bytes of an incomplete character stay pending in byteBuffer; only characters already
		// decoded are written.
		flushCharBuffer();
		// flush the underlying writer
		writer.flush();
	}
	
	/** Close the stream and be done with it.
	  * Decodes any remaining bytes and also closes the underlying writer.
	  */
	public void close() throws IOException {
		// Signal end of input, then flush the decoder, then write the remaining characters; the
		// decoder requires this order.
		decodeInput(1);
		decodeInput(2);
		flushCharBuffer();
		writer.close();
	}
}
