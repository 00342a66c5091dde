package minetra;

import com.minetra.dom.xlink.interfaces.MinetraArcIf;
import com.minetra.dom.xlink.interfaces.MinetraExtendedLinkIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An element of a stored document. Its record (see {@link PersistentAttribute}) holds the codes
 * of its name in the document's name table, the links to its parent, siblings and first child,
 * the head of its list of attributes, and its schema type. The last child is found by walking
 * the children, as the record keeps no link to it.
 */
public class ElementImpl extends PersistentAttribute implements Element, MinetraExtendedLinkIf, MinetraArcIf {

    private static final String XLINK_NAMESPACE = "http://www.w3.org/1999/xlink";

    private static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";

    /** State flag set once the DTD's default and ID attributes have been applied. */
    private static final int DEFAULTS_APPLIED = 0x100;

    public ElementImpl(PageHandle page, int slot) {
        super(page, slot);
    }

    /**
     * Makes a new element of the document, with no parent yet. With checkDefaultAttributes the
     * default attributes that the document's DTD declares for it are added.
     */
    public static ElementImpl create(MinetraDocument document, String namespaceURI, String qualifiedName,
                                      boolean checkDefaultAttributes, boolean namespaces) {
        if (namespaces) {
            AbstractNodeDocument.checkQualifiedName(qualifiedName, !"1.1".equals(document.getXmlVersion()));
            AbstractNodeDocument.checkNamespace(namespaceURI, qualifiedName);
        } else {
            AbstractNodeDocument.checkTagName(qualifiedName, !"1.1".equals(document.getXmlVersion()));
        }
        ElementImpl element = create(document, 3, namespaces, -1, -1, -1, -1, -1);
        element.initialize(document, namespaces ? namespaceURI : null, qualifiedName);
        if (checkDefaultAttributes) {
            element.applyDtdDefaults(document);
        }
        return element;
    }

    /** Adds the default attributes, and marks the ID attributes, that the document's DTD declares. */
    private void applyDtdDefaults(MinetraDocument document) {
        SchemaDocument dtd = document.getDoctypeDocument();
        DtdElementCache cache = dtd == null ? null : dtd.getDtdCache();
        if (cache == null) {
            return;
        }
        List<AttributeDecl> defaults = new ArrayList<AttributeDecl>();
        List<String> ids = new ArrayList<String>();
        for (Iterator i = cache.getAttributeIterator(getTagName()); i.hasNext();) {
            AttributeDecl decl = (AttributeDecl) i.next();
            if (decl.getDefaultValue() != null) {
                defaults.add(decl);
            }
            if (decl.getType() == 1) {
                ids.add(decl.getAttrName());
            }
        }
        applyDefaultAttributes(defaults.iterator());
        applyIdAttributes(ids.iterator());
        setDefaultsApplied(true);
    }

    public short getNodeType() {
        return ELEMENT_NODE;
    }

    public String getTagName() {
        return getNodeName();
    }

    public boolean hasLocalName() {
        return isNamespaceNode();
    }

    public MinetraDocument getOwnerMinetraDocument() {
        return getDocument();
    }

    public void beginEdit() {
        checkWritable();
    }

    public void endEdit() {
        getDocument().markConfigChanged();
    }

    // links

    public DomNode getParentLink() {
        return getOwnerNode();
    }

    public void attachParent(DomNode newParent) {
        setOwnerNode(newParent);
    }

    public DomNode getNextLink() {
        return getNextSibling();
    }

    public void attachNext(DomNode newNext) {
        setNextSibling(newNext);
    }

    public DomNode getPreviousLink() {
        return getPrevSibling();
    }

    public void attachPrevious(DomNode newPrevious) {
        setPrevSibling(newPrevious);
    }

    public DomNode getFirstChildLink() {
        return getFirstChild();
    }

    public void attachFirstChild(DomNode newFirst) {
        setFirstChild(newFirst);
    }

    public DomNode getLastChildLink() {
        DomNode last = null;
        for (DomNode c = getFirstChild(); c != null; c = c.getNextLink()) {
            last = c;
        }
        return last;
    }

    /** The record keeps no link to the last child. */
    public void attachLastChild(DomNode newLast) {
    }

    public DomNode getLastChild() {
        return getLastChildLink();
    }

    /** The child whose content the full-text index takes for this element. */
    public DomNode getChildNode() {
        return getFirstChild();
    }

    /** Frees the records of the element's attributes with the element's own. */
    public void delete() {
        for (AttrImpl a = getFirstAttribute(); a != null; a = getFirstAttribute()) {
            setStoredFirstAttribute(a.getNextAttr());
            getDocument().unregisterExternalNode(a);
            a.delete();
        }
        super.delete();
    }

    public void updateNameBase(NameTable oldNamebase) {
        for (AttrImpl a = getFirstAttribute(); a != null; a = a.getNextAttr()) {
            a.copyNameCodesFrom(oldNamebase);
        }
        super.updateNameBase(oldNamebase);
    }

    /** The attributes of the element come before its children in a serialized stream. */
    public void writeExtra(BinaryWriter serializer) throws IOException {
        for (AttrImpl a = getFirstAttribute(); a != null; a = a.getNextAttr()) {
            serializer.writeValue(a);
        }
        serializer.writeValue(null);
        super.writeExtra(serializer);
    }

    /** The names come coded in the stream's name base, as an attribute's do (AttrImpl.readExtra). */
    public void readExtra(BinaryInput deserializer) throws IOException {
        copyNameCodesFrom(deserializer.getCurrentNamebase());
        for (int type = deserializer.readByte(); type != -128; type = deserializer.readByte()) {
            appendAttribute((Attr) newInstance(null, 0, type).deserialize18(deserializer), false);
        }
        super.readExtra(deserializer);
    }

    // attributes

    public AttrImpl getFirstAttribute() {
        return (AttrImpl) getStoredFirstAttribute();
    }

    private List<AttrImpl> attributeList() {
        List<AttrImpl> list = new ArrayList<AttrImpl>();
        for (AttrImpl a = getFirstAttribute(); a != null; a = a.getNextAttr()) {
            list.add(a);
        }
        return list;
    }

    private static boolean isNamespaceDeclaration(Attr a) {
        return XMLNS_NAMESPACE.equals(a.getNamespaceURI()) || "xmlns".equals(a.getNodeName())
            || a.getNodeName().startsWith("xmlns:");
    }

    public NamedNodeMap getAttributes() {
        return new AttributeMap();
    }

    public boolean hasAttributes() {
        return getFirstAttribute() != null;
    }

    public AttrImpl getAttributeNode(String name) {
        for (AttrImpl a = getFirstAttribute(); a != null; a = a.getNextAttr()) {
            if (a.getNodeName().equals(name)) {
                return a;
            }
        }
        return null;
    }

    public AttrImpl getAttributeNodeNS(String namespaceURI, String localName) {
        if ("".equals(namespaceURI)) {
            namespaceURI = null;
        }
        for (AttrImpl a = getFirstAttribute(); a != null; a = a.getNextAttr()) {
            String local = a.getLocalName() == null ? a.getNodeName() : a.getLocalName();
            String uri = a.getNamespaceURI();
            if (local.equals(localName) && (namespaceURI == null ? uri == null : namespaceURI.equals(uri))) {
                return a;
            }
        }
        return null;
    }

    public String getAttribute(String name) {
        AttrImpl a = getAttributeNode(name);
        return a == null ? "" : a.getValue();
    }

    public String getAttributeNS(String namespaceURI, String localName) {
        AttrImpl a = getAttributeNodeNS(namespaceURI, localName);
        return a == null ? "" : a.getValue();
    }

    public boolean hasAttribute(String name) {
        return getAttributeNode(name) != null;
    }

    public boolean hasAttributeNS(String namespaceURI, String localName) {
        return getAttributeNodeNS(namespaceURI, localName) != null;
    }

    public void setAttribute(String name, String value) throws DOMException {
        checkWritable();
        AttrImpl a = getAttributeNode(name);
        if (a != null) {
            a.setValue(value);
            return;
        }
        AbstractNodeDocument.checkTagName(name, !"1.1".equals(getDocument().getXmlVersion()));
        appendAttribute(AttrImpl.create(getDocument(), name, value, true, 0, null, false), true);
    }

    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException {
        checkWritable();
        if ("".equals(namespaceURI)) {
            namespaceURI = null;
        }
        AbstractNodeDocument.checkQualifiedName(qualifiedName, !"1.1".equals(getDocument().getXmlVersion()));
        AbstractNodeDocument.checkNamespace(namespaceURI, qualifiedName);
        AttrImpl a = getAttributeNodeNS(namespaceURI, AttrNode.getLocalPartOf(qualifiedName));
        if (a != null) {
            String prefix = AttrNode.getPrefixOf(qualifiedName);
            if (prefix != null && !prefix.equals(a.getPrefix())) {
                a.setPrefix(prefix);
            }
            a.setValue(value);
            return;
        }
        appendAttribute(AttrImpl.create(getDocument(), qualifiedName, value, true, 0, namespaceURI, true), true);
    }

    public void removeAttribute(String name) throws DOMException {
        checkWritable();
        AttrImpl a = getAttributeNode(name);
        if (a != null) {
            removeAttributeNode(a);
        }
    }

    public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
        checkWritable();
        AttrImpl a = getAttributeNodeNS(namespaceURI, localName);
        if (a != null) {
            removeAttributeNode(a);
        }
    }

    public Attr setAttributeNode(Attr newAttr) throws DOMException {
        return replaceAttribute(newAttr, getAttributeNode(newAttr.getName()));
    }

    public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
        String local = newAttr.getLocalName() == null ? newAttr.getName() : newAttr.getLocalName();
        return replaceAttribute(newAttr, getAttributeNodeNS(newAttr.getNamespaceURI(), local));
    }

    private Attr replaceAttribute(Attr newAttr, AttrImpl old) {
        checkWritable();
        if (!(newAttr instanceof AttrImpl) || !getDocument().equals(((AttrImpl) newAttr).getDocument())) {
            throw new MinetraDomException(DOMException.WRONG_DOCUMENT_ERR, "attribute belongs to another document");
        }
        AttrImpl attr = (AttrImpl) newAttr;
        if (attr.equals(old)) {
            return attr;
        }
        ElementImpl owner = attr.getOwnerElementImpl();
        if (owner != null && !owner.equals(this)) {
            throw new MinetraDomException(DOMException.INUSE_ATTRIBUTE_ERR, "attribute is in use by another element");
        }
        appendAttribute(attr, old == null);
        if (old != null) {
            // the old attribute's index keys go first: the new one may have the same
            removeAttributeNode(old);
            getDocument().attachNode(attr);
        }
        return old;
    }

    public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
        checkWritable();
        AttrImpl prev = null;
        for (AttrImpl a = getFirstAttribute(); a != null; prev = a, a = a.getNextAttr()) {
            if (a.equals(oldAttr)) {
                getDocument().detachNode(a);
                if (prev == null) {
                    setStoredFirstAttribute(a.getNextAttr());
                } else {
                    prev.setNextAttr(a.getNextAttr());
                }
                a.setNextAttr(null);
                a.setOwnerDomElement(null);
                getDocument().registerExternalNode(a);
                markAttributesChanged();
                // a removed attribute that the DTD gives a default comes back with the default
                applyDtdDefaults(getDocument());
                return a;
            }
        }
        throw new MinetraDomException(DOMException.NOT_FOUND_ERR, "attribute is not an attribute of this element");
    }

    /** Adds the attribute at the end of the attribute list; with updateIndexes indexes take it in. */
    public void appendAttribute(Attr attribute, boolean updateIndexes) {
        AttrImpl attr = (AttrImpl) attribute;
        AttrImpl last = null;
        for (AttrImpl a = getFirstAttribute(); a != null; a = a.getNextAttr()) {
            last = a;
        }
        attr.setOwnerDomElement(this);
        attr.setNextAttr(null);
        getDocument().unregisterExternalNode(attr);
        if (last == null) {
            setStoredFirstAttribute(attr);
        } else {
            last.setNextAttr(attr);
        }
        if (updateIndexes) {
            getDocument().attachNode(attr);
            markAttributesChanged();
        }
    }

    /** An attribute was added, removed or changed: the document must be normalized again. */
    public void markAttributesChanged() {
        getDocument().markConfigChanged();
    }

    public void setDefaultsApplied(boolean applied) {
        setStateFlags(applied ? getStateFlags() | DEFAULTS_APPLIED : getStateFlags() & ~DEFAULTS_APPLIED);
    }

    /** Adds the declared defaults (AttributeDecl) of the attributes that the element lacks. */
    public void applyDefaultAttributes(Iterator defaults) {
        while (defaults.hasNext()) {
            AttributeDecl decl = (AttributeDecl) defaults.next();
            String name = decl.getAttrName();
            if (getAttributeNode(name) != null) {
                continue;
            }
            String prefix = AttrNode.getPrefixOf(name);
            String uri = null;
            if ("xmlns".equals(name) || "xmlns".equals(prefix)) {
                uri = XMLNS_NAMESPACE;
            } else if (prefix != null) {
                uri = lookupNamespaceURI(prefix);
            }
            AttrImpl attr = AttrImpl.create(getDocument(), name, decl.getDefaultValue(), false,
                                              decl.getType(), uri, hasLocalName());
            appendAttribute(attr, false);
        }
    }

    /** Marks the named attributes, which the DTD declares of type ID, as IDs. */
    public void applyIdAttributes(Iterator names) {
        while (names.hasNext()) {
            AttrImpl attr = getAttributeNode((String) names.next());
            if (attr != null) {
                attr.setAttributeType(1);
            }
        }
    }

    public void setIdAttribute(String name, boolean isId) throws DOMException {
        setIdAttributeNode(getAttributeNode(name), isId);
    }

    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException {
        setIdAttributeNode(getAttributeNodeNS(namespaceURI, localName), isId);
    }

    public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
        checkWritable();
        if (idAttr == null || !equals(((AttrImpl) idAttr).getOwnerElementImpl())) {
            throw new MinetraDomException(DOMException.NOT_FOUND_ERR, "attribute is not an attribute of this element");
        }
        ((AttrImpl) idAttr).setAttributeType(isId ? 1 : 0);
    }

    /** The value of the element's ID attribute, or null. */
    public String getIdValue() {
        for (AttrImpl a = getFirstAttribute(); a != null; a = a.getNextAttr()) {
            if (a.isId()) {
                return a.getValue();
            }
        }
        return null;
    }

    // namespaces

    /** The namespace declarations of this element, as NamespaceNode objects. */
    public Iterator getNamespaceNodes() {
        List<NamespaceNode> list = new ArrayList<NamespaceNode>();
        for (AttrImpl a = getFirstAttribute(); a != null; a = a.getNextAttr()) {
            if (isNamespaceDeclaration(a)) {
                list.add(new NamespaceNode(a));
            }
        }
        return list.iterator();
    }

    public Iterator namespaceIterator() {
        return getNamespaceNodes();
    }

    // XLink

    public boolean hasXLinkAttributes() {
        for (AttrImpl a = getFirstAttribute(); a != null; a = a.getNextAttr()) {
            if (XLINK_NAMESPACE.equals(a.getNamespaceURI())) {
                return true;
            }
        }
        return false;
    }

    /** A simple or extended XLink. */
    public boolean isLinkElement() {
        String type = getAttributeNS(XLINK_NAMESPACE, "type");
        return "simple".equals(type) || "extended".equals(type);
    }

    /**
     * The nodes that the link refers to: the targets of its href, or for an extended link those
     * of its locators.
     */
    public Iterator getReferencedResources() {
        List<String> hrefs = new ArrayList<String>();
        if ("extended".equals(getAttributeNS(XLINK_NAMESPACE, "type"))) {
            for (DomNode c = getFirstChild(); c != null; c = c.getNextLink()) {
                if (c.getNodeType() == ELEMENT_NODE
                    && "locator".equals(((Element) c).getAttributeNS(XLINK_NAMESPACE, "type"))
                    && ((Element) c).hasAttributeNS(XLINK_NAMESPACE, "href")) {
                    hrefs.add(((Element) c).getAttributeNS(XLINK_NAMESPACE, "href"));
                }
            }
        } else if (hasAttributeNS(XLINK_NAMESPACE, "href")) {
            hrefs.add(getAttributeNS(XLINK_NAMESPACE, "href"));
        }
        List<Object> resources = new ArrayList<Object>();
        XLinkUtilImpl util = new XLinkUtilImpl();
        for (String href : hrefs) {
            try {
                Iterator i = util.resolveLinkedResources(href, (DOMImplementation) getLibraryNode(), getOwnerDocument());
                while (i != null && i.hasNext()) {
                    resources.add(i.next());
                }
            } catch (IOException e) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
            } catch (SAXException e) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
            }
        }
        return resources.iterator();
    }

    // an extended link (MinetraExtendedLinkIf) and its arcs (MinetraArcIf)

    public String getRole() {
        return getAttributeNS(XLINK_NAMESPACE, "role");
    }

    public Iterator getArcs() {
        return linkChildren("arc", null, null, null).iterator();
    }

    public Iterator getResources() {
        return linkChildren("resource", null, null, null).iterator();
    }

    public Iterator getLocators() {
        return linkChildren("locator", null, null, null).iterator();
    }

    /** The child link elements with the given role, arc role and title; null matches any. */
    public Iterator getLinkElements(String role, String arcrole, String title) {
        return linkChildren(null, role, arcrole, title).iterator();
    }

    public String getArcRole() {
        return getAttributeNS(XLINK_NAMESPACE, "arcrole");
    }

    public String getFrom() {
        return getAttributeNS(XLINK_NAMESPACE, "from");
    }

    public String getTo() {
        return getAttributeNS(XLINK_NAMESPACE, "to");
    }

    public Iterator getStartingResources() {
        return arcEnd(getFrom());
    }

    public Iterator getEndingResources() {
        return arcEnd(getTo());
    }

    /** The child elements of an XLink type (any when null) whose XLink attributes match. */
    private List<Element> linkChildren(String type, String role, String arcrole, String title) {
        List<Element> list = new ArrayList<Element>();
        for (DomNode c = getFirstChild(); c != null; c = c.getNextLink()) {
            if (c.getNodeType() == ELEMENT_NODE) {
                Element e = (Element) c;
                String t = e.getAttributeNS(XLINK_NAMESPACE, "type");
                if ((type == null ? t.length() > 0 : type.equals(t)) && (role == null || role.equals(e.getAttributeNS(XLINK_NAMESPACE, "role")))
                    && (arcrole == null || arcrole.equals(e.getAttributeNS(XLINK_NAMESPACE, "arcrole")))
                    && (title == null || title.equals(e.getAttributeNS(XLINK_NAMESPACE, "title")))) {
                    list.add(e);
                }
            }
        }
        return list;
    }

    /**
     * An end of this arc: the resources and locators of its extended link with the label (all of
     * them when the label is empty); a local resource is the element itself, a locator gives the
     * nodes it points at.
     */
    private Iterator arcEnd(String label) {
        List<Object> ends = new ArrayList<Object>();
        for (Element e : ((ElementImpl) getParentNode()).linkChildren(null, null, null, null)) {
            String type = e.getAttributeNS(XLINK_NAMESPACE, "type");
            if (label.length() == 0 || label.equals(e.getAttributeNS(XLINK_NAMESPACE, "label"))) {
                if ("resource".equals(type)) {
                    ends.add(e);
                } else if ("locator".equals(type)) {
                    for (Iterator i = ((ElementImpl) e).getReferencedResources(); i.hasNext(); ) {
                        ends.add(i.next());
                    }
                }
            }
        }
        return ends.iterator();
    }

    // schema information

    public XSTypeDefinition getTypeDefinition() {
        XSTypeDefinition typeDef = getDeclaredType();
        if (typeDef == null) {
            String typeName = getTypeLocalName();
            XSModel model = typeName == null ? null : getSchemaModel();
            if (model != null) {
                typeDef = model.getTypeDefinition(typeName, getTypeNamespace());
            }
        }
        return typeDef;
    }

    public XSTypeDefinition getDeclaredType() {
        XSModel model = getSchemaModel();
        XSElementDeclaration decl = model == null ? null : findElementDeclaration(model);
        return decl == null ? null : decl.getTypeDefinition();
    }

    /**
     * The declaration of this element in the model: a global one, else the local one in the
     * declared type of the parent element.
     */
    public XSElementDeclaration findElementDeclaration(XSModel model) {
        String local = getLocalName() == null ? getNodeName() : getLocalName();
        XSElementDeclaration decl = model.getElementDeclaration(local, getNamespaceURI());
        if (decl != null) {
            return decl;
        }
        DomNode parent = getParentLink();
        if (parent instanceof ElementImpl) {
            XSTypeDefinition parentType = ((ElementImpl) parent).getTypeDefinition();
            if (parentType instanceof XSComplexTypeDefinition) {
                return findLocalDeclaration(((XSComplexTypeDefinition) parentType).getParticle(), local);
            }
        }
        return null;
    }

    private XSElementDeclaration findLocalDeclaration(XSParticle particle, String local) {
        if (particle == null) {
            return null;
        }
        XSTerm term = particle.getTerm();
        if (term instanceof XSElementDeclaration) {
            XSElementDeclaration decl = (XSElementDeclaration) term;
            String uri = getNamespaceURI();
            if (local.equals(decl.getName()) && (uri == null ? decl.getNamespace() == null : uri.equals(decl.getNamespace()))) {
                return decl;
            }
        } else if (term instanceof XSModelGroup) {
            XSObjectList particles = ((XSModelGroup) term).getParticles();
            for (int i = 0; i < particles.getLength(); i++) {
                XSElementDeclaration decl = findLocalDeclaration((XSParticle) particles.item(i), local);
                if (decl != null) {
                    return decl;
                }
            }
        }
        return null;
    }

    /** The schema document (its location) that the element was validated against, or null. */
    public String getValidationContext() {
        XSModel model = getSchemaModel();
        XSElementDeclaration decl = model == null ? null : findElementDeclaration(model);
        if (decl == null || decl.getNamespaceItem() == null) {
            return null;
        }
        StringList locations = decl.getNamespaceItem().getDocumentLocations();
        return locations == null || locations.getLength() == 0 ? null : locations.item(0);
    }

    // DOM lists

    public NodeList getElementsByTagName(String name) {
        return new NodeListAdapter(new TagNameWalker(this, name, "*", true));
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        return new NodeListAdapter(new TagNameWalker(this, localName, namespaceURI));
    }

    /** The live map of the element's attributes, namespace declarations included. */
    private class AttributeMap implements NamedNodeMap {

        public Node getNamedItem(String name) {
            return getAttributeNode(name);
        }

        public Node setNamedItem(Node arg) throws DOMException {
            return setAttributeNode((Attr) arg);
        }

        public Node removeNamedItem(String name) throws DOMException {
            AttrImpl a = getAttributeNode(name);
            if (a == null) {
                throw new MinetraDomException(DOMException.NOT_FOUND_ERR, "no attribute " + name);
            }
            return removeAttributeNode(a);
        }

        public Node item(int index) {
            List<AttrImpl> list = attributeList();
            return index >= 0 && index < list.size() ? list.get(index) : null;
        }

        public int getLength() {
            return attributeList().size();
        }

        public Node getNamedItemNS(String namespaceURI, String localName) {
            return getAttributeNodeNS(namespaceURI, localName);
        }

        public Node setNamedItemNS(Node arg) throws DOMException {
            return setAttributeNodeNS((Attr) arg);
        }

        public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException {
            AttrImpl a = getAttributeNodeNS(namespaceURI, localName);
            if (a == null) {
                throw new MinetraDomException(DOMException.NOT_FOUND_ERR, "no attribute " + localName);
            }
            return removeAttributeNode(a);
        }
    }

    /** Reads a node of this kind from a stream (see DomNode.newInstance). */
    public DomNode deserialize18(BinaryInput in) throws IOException {
        return readFrom(in);
    }
}
