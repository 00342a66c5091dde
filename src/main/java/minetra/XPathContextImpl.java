package minetra;

import com.minetra.xpath.interfaces.MinetraXPathContextIf;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * The context of an XPath or XPointer query on a stored node: the node that bounds the query,
 * the work-area values (namespace prefixes bound to their URIs) and the properties.
 */
public class XPathContextImpl implements XPathContext {

    private final Node node;

    private final Map<String, String> attributes = new HashMap<String, String>();

    public XPathContextImpl(Node node) {
        this.node = node;
    }

    /** The context to run a query in: the given one, or a new one bounded by the node's document. */
    public static XPathContext of(DomNode node, MinetraXPathContextIf context) {
        if (context instanceof XPathContext) {
            return (XPathContext) context;
        }
        if (context != null) {
            throw new IllegalArgumentException("XPath context not made by createXPathContext");
        }
        MinetraDocument document = node.getDocumentOrNull();
        return new XPathContextImpl(document == null ? node : document);
    }

    public Node getNode() {
        return node;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void clear() {
        attributes.clear();
    }

    /** A query on a node sets no properties. */
    public String getProperty(String name) {
        return null;
    }

    /** The node that holds the XPointer (here()): a query on a node has none. */
    public Node getHereNode() {
        return null;
    }

    /** A query on a node binds no variables. */
    public XPathObject lookupVariable(String qualifiedName) {
        return null;
    }

    /** A query on a node binds no extension functions. */
    public String getBoundClassName(String methodName) {
        return null;
    }

    public Node getChild() {
        return null;
    }

    public XPathObject getNextNode(String type) {
        return null;
    }
}
