/*
 * Adapts Xerces XNI parser callbacks to DOM error reporting. warning, error and fatalError each
 * wrap the XMLParseException in a DOMError of the matching severity. That error gets a locator
 * with the exception's system id, line and column, plus the node last passed to setCurrentNode,
 * and it goes to domErrorHandler. As a DOMErrorHandler itself, the class prints each error as one
 * line to writer and returns continueOnError. The default constructor sets writer but not
 * domErrorHandler, and the other sets domErrorHandler but leaves writer null, so each path needs
 * the public field it lacks assigned before use.
 */
package minetra;

import java.io.PrintWriter;

import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLParseException;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMLocator;
import org.w3c.dom.Node;

/**
 * Forwards parser errors to a DOM error handler and prints DOM errors
 * to a writer (System.err by default).
 */
public class DomErrorReporter implements XMLErrorHandler, DOMErrorHandler {
    
    //
    // Data
    //
    
    public DOMErrorHandler domErrorHandler;
    /** Continue on error. */
    public boolean continueOnError = true; //by default, continue to the end      
    /** PrintWriter. */
    public PrintWriter writer;
    
    /**
     * Node attached as the related node of every locator built after it is set; it stays until
     * setCurrentNode is called again and may be null.
     */
    private Node currentNode;
    
    //
    // Constructors
    //
    
    /** Default constructor. */
    public DomErrorReporter() {
        writer = new PrintWriter(System.err);
    }
    
    public DomErrorReporter(DOMErrorHandler domErrorHandler) {
        this.domErrorHandler = domErrorHandler;
    }
    
    public void setCurrentNode(Node node){
        currentNode=node;
    }
    
    /**
     * The DOMError takes its message and related exception from the XNI exception and has null
     * type and related data; the locator carries the expanded system id, line and column.
     */
    private DOMError createDomError(short severity, XMLParseException exception) {
        DomLocatorImpl fLocator = null;
        if (exception!=null) {
            fLocator = new DomLocatorImpl(exception.getExpandedSystemId(),
                    exception.getLineNumber(),
                    exception.getColumnNumber());

            fLocator.setRelatedNode(currentNode);
        }
        
        return new DOMErrorImpl(
                severity,
                exception.getMessage(),
                null,
                exception,
                null,
                fLocator);
    }
    
    public void warning(String domain, String key, XMLParseException exception) throws XNIException {
        domErrorHandler.handleError(createDomError(DOMError.SEVERITY_WARNING, exception));
    }
    
    public void error(String domain, String key, XMLParseException exception)throws XNIException {
        domErrorHandler.handleError(createDomError(DOMError.SEVERITY_ERROR, exception));
    } 
    
    public void fatalError(String domain, String key, XMLParseException exception)throws XNIException {
        domErrorHandler.handleError(createDomError(DOMError.SEVERITY_FATAL_ERROR, exception));
    } 
    
    /**
     * Printing a fatal error clears continueOnError, and nothing shown sets it back, so this call
     * and every later one return false once any fatal error has been printed.
     */
    public boolean handleError(DOMError error) {
        printError(error);
        return continueOnError;
    } // handleError(DOMError):boolean
    
    //
    // Private methods
    //
    
    
    /**
     * Prints the error.
     *
     * @param error The error to print
     */
    private void printError(DOMError error) {
        
        int severity = error.getSeverity();
        writer.print("["); // severity
        if (severity == DOMError.SEVERITY_WARNING) {
            writer.print("Warning");
        } else if (severity == DOMError.SEVERITY_ERROR) {
            writer.print("Error");
        } else {
            writer.print("FatalError");
            continueOnError = false;
        }
        writer.print("] ");
        DOMLocator locator = error.getLocation();
        if (locator != null) {
            writer.print(locator.getLineNumber()); // location
            writer.print(":");                     // location
            writer.print(locator.getColumnNumber()); // location
            writer.print(":");                     // location
            writer.print(locator.getUtf16Offset()); // location
            Node node = locator.getRelatedNode();
            if (node!=null){
                writer.print("[");                     // node
                writer.print(node.getNodeName());      // node
                writer.print("]");                     // node
            }
            String systemId = locator.getUri();
            if (systemId != null) {
                // Only the text after the last slash of the URI is printed; a URI without a slash
                // is printed whole.
                int index = systemId.lastIndexOf('/');
                if (index != -1) {
                    systemId = systemId.substring(index + 1);
                }
                writer.print(": "); // uri
                writer.print(systemId);   // uri
            } // if systemId
         } // if locator
        writer.print(":");               // message
        writer.print(error.getMessage());             // message
        writer.println();                    // error message
        // The writer built by the default constructor has no autoflush, so flushing here makes
        // each message appear as soon as it is reported.
        writer.flush();
        
    }
    
}
