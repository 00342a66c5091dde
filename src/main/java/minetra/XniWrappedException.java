/*
 * A Xerces XNIException that also sets the wrapped exception as its standard Java cause.
 */
package minetra;

import org.apache.xerces.xni.XNIException;

public class XniWrappedException extends XNIException
{
	public XniWrappedException(String message, Exception cause)
	{
		super(message, cause);
		if (getCause() == null)
		{
			initCause(cause);
		}
	}
}
