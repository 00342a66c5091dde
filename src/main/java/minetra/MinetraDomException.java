package minetra;

import org.w3c.dom.DOMException;

public class MinetraDomException extends DOMException {

	/**
	 * Creates a DOMException that keeps the given <code>Exception</code>
	 * as its cause.
	 * 
	 * @param code
	 *            the status code
	 * @param message
	 *            the message describing the problem
	 * @param source
	 *            the original <code>Exception</code> leading up to the problem.
	 */
	public MinetraDomException(short code, String message, Exception source) {
		super(code,message);
		// initCause may be called only once. With a null source, the cause stays null and can no
		// longer be set.
		if (this.getCause() == null) {
			this.initCause(source);
		}
	}

	public MinetraDomException(short code, String message) {
		super(code, message);
	}

	/**
	 * An empty message is used.
	 */
	public MinetraDomException(short code) {
		this(code, "");
	}
}
