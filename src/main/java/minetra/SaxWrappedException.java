package minetra;

import org.apache.xerces.xni.XNIException;
import org.xml.sax.SAXException;

/**
 * A parse error of the XML parser (an XNIException without a cause) reported as a SAXException.
 */
public class SaxWrappedException extends SAXException {

    private static final long serialVersionUID = 1L;

    public SaxWrappedException(XNIException cause) {
        super(cause.getMessage(), cause);
    }
}
