/*
 * Receives DOM error reports: warnings are accepted and processing continues, while any more
 * severe report becomes an exception with the NORMALIZE_DOCUMENT_ERROR code. A readable message is
 * built when no underlying exception is attached.
 */
package minetra;

import com.minetra.error.MinetraException;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMLocator;
import org.w3c.dom.Node;

public class DomErrorHandler implements DOMErrorHandler {

	public DomErrorHandler() {
	}

	public boolean handleError(DOMError error) {
		if (error.getSeverity() != DOMError.SEVERITY_WARNING) {
			Object relatedException = error.getRelatedException();
			if (relatedException != null) {
				// Unchecked exceptions are rethrown as they are; checked ones are wrapped.
				if (relatedException instanceof RuntimeException)
					throw (RuntimeException) relatedException;
				else
					throw new MinetraException(MinetraException.NORMALIZE_DOCUMENT_ERROR, error.getRelatedException());
			} else
				throw new MinetraException(MinetraException.NORMALIZE_DOCUMENT_ERROR, formatError(error));
		} else
			return true;
	}

	private String formatError(DOMError error) {
		int severity = error.getSeverity();
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		if (severity == DOMError.SEVERITY_WARNING)
			sb.append("Warning");
		else if (severity == DOMError.SEVERITY_ERROR)
			sb.append("Error");
		else
			sb.append("FatalError");
		sb.append("] ");
		DOMLocator locator = error.getLocation();
		if (locator != null) {
			sb.append(locator.getLineNumber());
			sb.append(":");
			sb.append(locator.getColumnNumber());
			sb.append(":");
			sb.append(locator.getUtf16Offset());
			Node node = locator.getRelatedNode();
			if (node != null) {
				sb.append("[");
				sb.append(node.getNodeName());
				sb.append("]");
			}
			String systemId = locator.getUri();
			if (systemId != null) {
				// Only the part of the URI after its last slash is kept.
				int index = systemId.lastIndexOf('/');
				if (index != -1)
					systemId = systemId.substring(index + 1);
				sb.append(": ");
				sb.append(systemId);
			}
		}
		sb.append(":");
		sb.append(error.getMessage());
		return new String(sb);
	}

}
