package minetra;

import org.w3c.dom.Node;

/**
 * Which node of an element a validation error is about: with kind 2 (an attribute) the attribute
 * named by its plain name, or by namespace URI and local name when the plain name is null; with
 * kind 1 the element itself.
 */
public class ErrorAttributeInfo {

    private final String attributeName;

    private final String localName;

    private final String namespaceUri;

    private final short kind;

    public ErrorAttributeInfo(String attributeName, String localName, String namespaceUri, boolean attribute) {
        this.attributeName = attributeName;
        this.localName = localName;
        this.namespaceUri = namespaceUri;
        this.kind = attribute ? Node.ATTRIBUTE_NODE : Node.ELEMENT_NODE;
    }

    public short getKind() {
        return kind;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getLocalName() {
        return localName;
    }

    public String getNamespaceUri() {
        return namespaceUri;
    }
}
