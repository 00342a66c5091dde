package minetra;

import org.w3c.dom.DOMLocator;
import org.w3c.dom.Node;

/**
 * Where an error reported through a DOM error handler happened: a position in a parsed source
 * (URI, line and column), or a node.
 */
public class DomLocatorImpl implements DOMLocator {

    private final String uri;

    private final int lineNumber;

    private final int columnNumber;

    private Node relatedNode;

    public DomLocatorImpl(String uri, int lineNumber, int columnNumber) {
        this.uri = uri;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }

    /** The error is about the node; stored documents have no URI to give. */
    public DomLocatorImpl(Node relatedNode) {
        this(null, -1, -1);
        this.relatedNode = relatedNode;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public int getByteOffset() {
        return -1;
    }

    public int getUtf16Offset() {
        return -1;
    }

    public Node getRelatedNode() {
        return relatedNode;
    }

    public void setRelatedNode(Node relatedNode) {
        this.relatedNode = relatedNode;
    }

    public String getUri() {
        return uri;
    }
}
