/*
 * Receives Xerces XNI warnings, errors and fatal errors, counting each kind and building a
 * readable report for it. When a DOMErrorHandler was given, each report is also queued as a
 * DOMError, and deliverPending later hands the queue to that handler, pointing each error at a
 * node or at an attribute named by the infos added with addErrorInfo. The counters, texts and
 * queue persist across calls; only the error infos are reset, and only after a delivery that
 * located an attribute with them.
 */
package minetra;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLParseException;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlErrorCollector implements XMLErrorHandler {
    private String errorMessages      = "";
    private String fatalErrorMessages = "";
    private String warningMessages    = "";

    private int  fatalErrorCount = 0;
    private int  errorCount      = 0;
    private int  warningCount    = 0;

    private DOMErrorHandler userErrorHandler=null;
    private ArrayList<DOMErrorImpl> pendingErrors=null;
    private ArrayList<ErrorAttributeInfo> errorInfos;
    private boolean errorLocated=false;


    public XmlErrorCollector(DOMErrorHandler userErrorHandler) {
        this.userErrorHandler = userErrorHandler;
        errorInfos = new ArrayList<ErrorAttributeInfo>();

    }

    public void warning(final String domain, final String key, final XMLParseException exception) throws XNIException{
        warningCount += 1;
        // Only the first 99 warnings are written out; the 100th adds the "Too many warnings..."
        // line instead, and later ones are only counted, though each warning is still queued.
        if ( warningCount < 100 ) {
            warningMessages = warningMessages +  "\n" +
                    "-----------------------------------------------" +
                    "Warning: " + warningCount + "\n" +
                    formatMessage(domain, key, exception);
        }
        if ( warningCount == 100 ) {
            warningMessages = warningMessages + "\n" +  "Too many warnings...";
        }
        addError(DOMError.SEVERITY_WARNING, domain, key, exception);
    }

    public void error(final String domain, final String key, final XMLParseException exception) throws XNIException {
        errorCount += 1;
        // Errors follow the same cap: text for numbers 1 to 99, the notice at 100, nothing after
        // that.
        if ( errorCount < 100 ) {
            errorMessages = errorMessages +  "\n" +
                    "-----------------------------------------------" +
                    "Parse Error: " + errorCount + "\n" +
                    formatMessage(domain, key, exception);
        }
        if ( errorCount == 100 ) {
            errorMessages = errorMessages + "\n" +  "Too many errors...";
        }
        addError(DOMError.SEVERITY_ERROR, domain, key, exception);
    }

    public void fatalError(final String domain, final String key, final XMLParseException exception)  throws XNIException{
        fatalErrorCount += 1;
        // Fatal errors are capped the same way, while the count itself keeps growing.
        if ( fatalErrorCount < 100 ) {
            fatalErrorMessages = fatalErrorMessages +  "\n" +
                    "-----------------------------------------------" +
                    "Fatal Parse Error: " + fatalErrorCount + "\n" +
                    formatMessage(domain, key, exception);
        }
        if ( fatalErrorCount == 100 ) {
            fatalErrorMessages = fatalErrorMessages + "\n" +  "Too many fatal errors...";
        }
        addError(DOMError.SEVERITY_FATAL_ERROR, domain, key, exception);
    }

    public String getMessages() {
        // The report is grouped by kind, errors first, then fatal errors, then warnings, whatever
        // order they arrived in.
        return errorMessages + fatalErrorMessages + warningMessages;
    }

    public int getErrorCount() {
        return errorCount;
    }
    public int getFatalErrorCount() {
        return fatalErrorCount;
    }

    private String formatMessage(final String domain, final String key, final XMLParseException exception) {
        String message = "Domain:      " + domain + "\n" +
                "Line:        " + exception.getLineNumber() + "\n" +
                "Column:      " + exception.getColumnNumber() + "\n" +
                "Public Id:   " + exception.getPublicId() + "\n" +
                "System Id:   " + exception.getExpandedSystemId() + "\n" +
                "Message:     " + exception.getMessage() + "\n";
        return message;
    }

    /**
     * Deliver pending errors. If node is non-null, the pending errors are reported to the
     * user error handler (when postponed, only those already handled); otherwise they are marked.
     */
    public void deliverPending(Node node, boolean postponedDelivery) {
        // Infos are cleared only when the previous call located an attribute with them, and the
        // flag is reset before this call can set it again.
        if(errorLocated) errorInfos.clear();
        errorLocated=false;
        if(pendingErrors != null)
        {
            Iterator it = pendingErrors.iterator();
            while(it.hasNext()) { 
                DOMErrorImpl error = (DOMErrorImpl) it.next();
                // With a node, errors go to the handler and leave the queue, and under postponed
                // delivery only those marked handled earlier go. Without a node nothing is sent
                // and each error is only marked, so deliverPending(null, ...) followed by
                // deliverPending(element, true) sends exactly the errors queued before the first
                // call.
                if(node != null) {
                    if(!postponedDelivery ||error.isHandled()) {
                        // All errors in one call get the same location, since findErrorNode
                        // depends only on the node and the infos.
                        error.setLocationNode(findErrorNode(node));
                        userErrorHandler.handleError(error);
                        it.remove();
                    }
                }
                else {
                    error.markHandled();
                }
            }
            // An empty queue goes back to null, so addError creates a new list for the next error.
            if(pendingErrors.size()==0) pendingErrors=null;
        }
    }

    public void addErrorInfo(ErrorAttributeInfo info) {
        errorInfos.add(info);
    }

    /**
     * Return the attribute of baseNode named by the first matching error info, or baseNode itself.
     */
    private Node findErrorNode(Node baseNode) {
        Iterator<ErrorAttributeInfo> it = errorInfos.iterator();
        while(it.hasNext()) {
            ErrorAttributeInfo info = it.next();
            // Only infos of kind 2 apply, and only when the node is an element; the first one
            // naming an attribute the element has wins.
            if(info.getKind()==2 && baseNode.getNodeType()==Node.ELEMENT_NODE) {
                Element elt = (Element) baseNode;
                // A non-null attribute name means a lookup without namespace; otherwise the
                // namespace URI and local name are used.
                if(info.getAttributeName() !=null) {
                    if (elt.hasAttribute(info.getAttributeName())) {
                        // Recording the find makes the next deliverPending drop the infos.
                        errorLocated=true;
                        return elt.getAttributeNode(info.getAttributeName());
                    }
                }
                else {
                    if (elt.hasAttributeNS(info.getNamespaceUri(), info.getLocalName())) {
                        errorLocated=true;
                        return elt.getAttributeNodeNS(info.getNamespaceUri(), info.getLocalName());
                    }
                }
            }
        }
        // default: return the node
        return baseNode;
    }

    /**
     * Add an error to the pending DOMError queue.
     */
    private void addError(short severity, final String domain, final String key, final XMLParseException exception) {
        // Errors are queued only when a handler exists, so deliverPending reaches handleError only
        // with a handler set.
        if ( userErrorHandler != null ) {
            String message = formatMessage(domain, key, exception);
            int lineNumber = exception.getLineNumber();
            int columnNumber = exception.getColumnNumber();
            String uri = exception.getExpandedSystemId();
            DomLocatorImpl location =
                    new DomLocatorImpl(uri, lineNumber, columnNumber);
            DOMErrorImpl error =
                    new DOMErrorImpl(severity, message , null, exception, null, location);
            if(pendingErrors==null) pendingErrors=new ArrayList<DOMErrorImpl>();
            pendingErrors.add(error);
        }
    }

}
