/*
 * Presents a namespace declaration attribute as a separate node for the XPath model, reporting
 * type 202. Name, prefix, value and owning document all come from the wrapped declaration, and the
 * value is the declared namespace URI. Changes to prefix or value are ignored, the write checks
 * throw, and serializing or reading throws an internal error.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

/**
 * Internal placeholder providing proper node identity
 * to access namespaces of any element as attributes.
 * Used in XPath model.
 */
public class NamespaceNode extends DomNode {

    private AttributeNode declaration;

    public NamespaceNode(AttributeNode declaration) {
        // No page or address of its own: identity comes from the wrapped declaration, which
        // hashCode also uses.
        super(null, 0);
        this.declaration = declaration;
    }

    public int hashCode() {
        return declaration.hashCode();
    }

    // Node implementation
    public String getNamespaceURI() {
        return declaration.getNodeValue();
    }

    public String getNodeName() {
        return declaration.getLocalName();
    }

    public String getPrefix() {
        return declaration.getPrefix();
    }

    /** The name-table code of the declared prefix: the local name of the declaring attribute. */
    public int getPrefixId() {
        return declaration.getLocalNameCode();
    }

    public void setPrefix(String prefix) {
        // ignore
    }

    public String getNodeValue() {
        return declaration.getNodeValue();
    }

    public short getNodeType() {
        return 202;
    }

    public void setNodeValue(String value) {
        // ignore
    }

    public String getXPathName() {
        return getPrefix();
    }

    public MinetraDocument getDocumentRoot() {
        return declaration.getDocument();
    }

    public NamespaceNode copyFor(MinetraDocument doc) {
        // The target document is not used; the copy wraps the same declaration.
        return new NamespaceNode(declaration);
    }

    public DomNode getOwningElement() {
        return declaration.getOwnerDomElement();
    }

    public int getDocumentOrder() {
        int order = 0;
        // Counts the attributes before the declaration on its owning element: as the third
        // attribute it gets 2. If the declaration is not in the list, the count is the total
        // number of attributes.
        for (AttrImpl a = declaration.getOwnerDomElement().getFirstAttribute(); a != null && !a.equals(declaration); a = a.getNextAttr()) {
            order++;
        }
        return order;
    }

    public void rejectWrite() {
        throw new MinetraException(MinetraException.INTERNAL_ERROR);
    }

    public void rejectStructureChange() {
        throw new MinetraException(MinetraException.INTERNAL_ERROR);
    }

    public MinetraNode getNavigationParent() {
        return getOwningElement();
    }

    public MinetraNode getParentWithin(MinetraNode absoluteRoot) {
        // Returns null at the navigation root, so walks bounded by that root stop here; otherwise
        // the parent is the owning element.
        return equals(absoluteRoot) ? null : getOwningElement();
    }

    public String getXPathStringValue() {
        return getNamespaceURI();
    }

    public Range getNodeRange() {
        String value = getNamespaceURI();
        int index = 0;
        if (value != null) {
            index = value.length();
        }
        // Spans offsets 0 to the URI length on this node, e.g. 0 to 5 for "urn:x"; a null URI
        // gives the empty range 0 to 0.
        return new Range(new ContainerPoint(this, 0), new ContainerPoint(this, index));
    }

    // Serializable implementation
    public void writeContent(BinaryWriter serializer) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "Namespace node cannot be serialized");
    }

    public NamespaceNode deserialize(BinaryInput deserializer) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "Namespace node cannot be serialized");
    }

    public short getStorageType() {
        return 347;
    }

    public short getPersistentType() {
        return 347;
    }

    public DomNode readAs(BinaryInput input) throws IOException {
        return deserialize(input);
    }

    public DomNode copyAs(MinetraDocument doc) {
        return copyFor(doc);
    }


    /** Reads a node of this kind from a stream (see DomNode.newInstance). */
    public DomNode deserialize18(BinaryInput in) throws IOException {
        // Delegates through readAs to deserialize, so it always throws.
        return readAs(in);
    }
}
