package minetra;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds, in the result document, a copy of a document in which every simple link that embeds
 * its resource (xlink:show="embed") also holds copies of the nodes it links to, expanded in turn.
 * With includeIgnored the simple links that do not say embed are expanded too. A resource that
 * contains a link being expanded would embed itself without end and fails with code 2902. With
 * validating the result is validated afterwards, its errors going to the error handler.
 */
public class XLinkExpander {

    private static final String XLINK_NAMESPACE = "http://www.w3.org/1999/xlink";

    private final Document document;

    private final Document resultDocument;

    private final boolean includeIgnored;

    private final boolean validating;

    private final DOMErrorHandler errorHandler;

    /** The link elements being expanded, outermost first. */
    private final ArrayList<Node> expanding = new ArrayList<Node>();

    public XLinkExpander(Document document, Document resultDocument, boolean includeIgnored,
                         boolean validating, DOMErrorHandler errorHandler) {
        this.document = document;
        this.resultDocument = resultDocument;
        this.includeIgnored = includeIgnored;
        this.validating = validating;
        this.errorHandler = errorHandler;
    }

    public void expand() {
        // A document type cannot be imported, so the result keeps its own.
        for (Node child = document.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
                resultDocument.appendChild(copy(child));
            }
        }
        if (validating) {
            DOMConfiguration config = resultDocument.getDomConfig();
            config.setParameter("validate", Boolean.TRUE);
            if (errorHandler != null) {
                config.setParameter("error-handler", errorHandler);
            }
            resultDocument.normalizeDocument();
        }
    }

    private Node copy(Node node) {
        Node copy = resultDocument.importNode(node, false);
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            copy.appendChild(copy(child));
        }
        if (node.getNodeType() == Node.ELEMENT_NODE && isEmbedding((Element) node)) {
            expanding.add(node);
            for (Iterator resources = ((ElementImpl) node).getReferencedResources(); resources.hasNext();) {
                Node resource = (Node) resources.next();
                if (resource.getNodeType() == Node.DOCUMENT_NODE) {
                    resource = ((Document) resource).getDocumentElement();
                }
                if (resource == null) {
                    continue;
                }
                checkRoundtrip(resource);
                copy.appendChild(copy(resource));
            }
            expanding.remove(expanding.size() - 1);
        }
        return copy;
    }

    private boolean isEmbedding(Element element) {
        if (!"simple".equals(element.getAttributeNS(XLINK_NAMESPACE, "type"))
            || !element.hasAttributeNS(XLINK_NAMESPACE, "href")) {
            return false;
        }
        return includeIgnored || "embed".equals(element.getAttributeNS(XLINK_NAMESPACE, "show"));
    }

    /**
     * Fails when the resource is a link being expanded or one of its ancestors.
     */
    private void checkRoundtrip(Node resource) {
        for (Node link : expanding) {
            for (Node n = link; n != null; n = n.getParentNode()) {
                if (n.equals(resource)) {
                    throw new MinetraException(MinetraException.XLINK_ROUNDTRIP_ERROR);
                }
            }
        }
    }
}
