package minetra;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.ls.LSException;

/**
 * A <code>DOMErrorHandler</code> which throws all errors other than warnings.
 * <p>
 *
 * If the <code>relatedException</code> value of the <code>DOMError</code>
 * object passed to the handler is a <code>java.lang.Error</code> or
 * <code>java.lang.RuntimeException</code>, this implementation will throw that
 * exception instead of an <code>LSException</code>.
 * </p>
 *
 *
 */
public class ThrowingErrorHandler implements DOMErrorHandler {

    public boolean handleError(DOMError error) {
        // Warnings return true so processing continues. Every other severity throws, so this never
        // returns false.
        if (error.getSeverity() != DOMError.SEVERITY_WARNING) {
            if (error.getRelatedException() != null) {
                Throwable wrappedException = (Throwable) error.getRelatedException();
                // Unchecked exceptions are rethrown unchanged so callers see the original type.
                if (wrappedException instanceof Error) {
                    throw (Error) wrappedException;
                }
                if (wrappedException instanceof RuntimeException) {
                    throw (RuntimeException) wrappedException;
                }
                // Checked exceptions are wrapped as SERIALIZE_ERR, with the cause kept.
                LSException ls = new LSException(LSException.SERIALIZE_ERR, wrappedException.getMessage());
                ls.initCause(wrappedException);
                throw ls;
            }

            String message = error.getMessage();
            if (error.getType() != null) {
                // Appended with no space: "bad char" becomes "bad char(type: x)".
                message += "(type: " + error.getType() + ")";
            }
            throw new LSException(LSException.SERIALIZE_ERR, message);
        }
        return true;
    }
}
