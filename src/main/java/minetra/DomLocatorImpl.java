package minetra;

import org.w3c.dom.DOMLocator;
import org.w3c.dom.Document;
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

    public DomLocatorImpl(Node relatedNode) {
        this(uriOf(relatedNode), -1, -1);
        this.relatedNode = relatedNode;
    }

    private static String uriOf(Node node) {
        if (node == null) {
            return null;
        }
        Document doc = node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
        return doc == null ? null : doc.getDocumentURI();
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
