/*
 * Provides the base for a stored document node that owns a name table and may own a node index
 * list, on top of the page-and-slot addressing inherited from AbstractLibraryNode. Subclasses
 * store the name table and the container info that tells whether an index list exists.
 * initNamebase chooses a name table and passes it to setNamebase. delete tears down the indexes
 * and the name table before the inherited delete. attachNode and detachNode pass node moves
 * through notifyMoved, which updates indexes only for nodes inside this document. The static
 * checks validate names for DOM creation and throw the DOM error codes 5 (invalid character) and
 * 14 (namespace error).
 */
package minetra;

import com.minetra.index.interfaces.MinetraIndexListIf;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.w3c.dom.traversal.TreeWalker;

public abstract class AbstractNodeDocument extends AbstractLibraryNode {

    public abstract void setNamebase(NameTable nt);

    /**
     * @return null if nodeIndexlist is not available
     */
    public abstract NodeHandle getContainerInfo();

    public abstract void setContainerInfo(NodeHandle info);

    public abstract NameTable readNamebase();

    public AbstractNodeDocument(PageHandle pageRef, int slot) {
        super(pageRef, slot);
    }

    public static AbstractNodeDocument fromPage(PageHandle pageRef, int slot) {
        // The cast throws ClassCastException when ofPage yields a node that is not an
        // AbstractNodeDocument.
        return (AbstractNodeDocument) ofPage(pageRef, slot);
    }

    public AbstractSegment getChildSegment() {
        return findSegment();
    }

    public final DocumentTypeImpl createDocType(String name) {
        return createDocTypeWithIds(name, null, null);
    }

    public DocumentTypeImpl createDocTypeWithIds(final String name, final String publicId, final String systemId) {
        // Checks the name under XML 1.0 rules first, so a bad name throws code 5 or 14 before any
        // doctype is allocated.
        checkQualifiedName(name, true);
        final DocumentTypeImpl doctype = DocumentTypeImpl.createForOwner(this, name, publicId, systemId);
        doctype.unregister();
        return doctype;

    }

    public static final void checkTagName(String tagname, final boolean xml10) {
        if (!XmlNames.isValidName(tagname, xml10)) {
            throw new MinetraDomException((short) 5, "invalid character in tagname: " + tagname);
        }
    }

    /**
     * Applies the namespace rules for a qualified name. A prefix needs a non-null URI, and the
     * prefix xml needs the XML namespace. The name xmlns, or the prefix xmlns, goes with the xmlns
     * namespace and no other pairing is allowed. For example, "xmlns:a" with the xmlns namespace
     * passes, but "a:b" with the xmlns namespace fails.
     */
    public static final void checkNamespace(final String namespaceURI, String tagname) {
        final String prefix = AttrNode.getPrefixOf(tagname);

        // these are the required values of namespaceURI
        final boolean mustBeXmlns;
        if (prefix == null) {
            // Without a prefix, only the exact name xmlns is tied to the xmlns namespace, and any
            // other unprefixed name may have a null URI.
            mustBeXmlns = "xmlns".equals(tagname);
        } else {
            if (namespaceURI == null) {
                throw new MinetraDomException((short) 14,"Missing namespaceURI for prefix: " + prefix);
            } else if (prefix.equals("xml") && !"http://www.w3.org/XML/1998/namespace".equals(namespaceURI)) {
                throw new MinetraDomException((short) 14, "namespace error for prefix xml");
            }
            mustBeXmlns = "xmlns".equals(prefix);
        }
        final boolean isXmlns = "http://www.w3.org/2000/xmlns/".equals(namespaceURI);
        // A single inequality rejects both contradictions: an xmlns name without the xmlns
        // namespace, and the xmlns namespace on a non-xmlns name.
        if (mustBeXmlns != isXmlns) {
            // check all contradictions
            throw new MinetraDomException((short) 14, "namespace error for prefix xmlns");
        }
    }

    /**
     * Separates the two kinds of failure. A string that is not even a valid Name gets code 5. A
     * valid Name that is not a QName, such as "a:b:c", gets code 14.
     */
    public static final void checkQualifiedName(final String qualifiedName, final boolean xml10) {
        if (!XmlNames.isValidQName(qualifiedName, xml10)) {
            if (!XmlNames.isValidName(qualifiedName, xml10)) {
                throw new MinetraDomException((short) 5, "invalid character in qualified name: " + qualifiedName);
            } else {
                throw new MinetraDomException((short) 14, "Malformed qualified name: " + qualifiedName);
            }
        }
    }

    public void initNamebase(LibraryImpl library, boolean temp) {
        // The only case skipped is an internal SchemaDocument with no library, which gets no name
        // table here.
        if (!(this instanceof SchemaDocument) || !((SchemaDocument) this).isInternal() || library != null) {
            final NameTable namebase;
            // The document creates its own table in its segment unless a library is given and the
            // document locks with its parent, in which case it reuses the library's stored table.
            if (library == null || !locksWithParent()) {
                namebase = NameTable.create(findSegment(), temp, this);
            } else {
                namebase = library.getStoredNamebase();
            }
            setNamebase(namebase);
        }
    }

    public void releaseIndexList() {
        final NodeIndexList iList = getIndexListIfAny();
        // An index list exists only when container info is present, so documents without one have
        // nothing to remove.
        if (iList != null) iList.removeAllIndexes();
    }

    /**
     * Indexes are released first. A name table is deleted only when it is the document's own; a
     * table shared through locksWithParent is kept for the library. The inherited delete runs
     * last.
     */
    public void delete() {
        releaseIndexList();
        if (!locksWithParent()) {
            getStoredNamebase().delete();
        }
        super.delete();
    }

    public String getNameOrEmpty() {
        final String name = getName();
        return name == null ? "" : name;
    }

    public NodeIndexList getIndexList() {
        // Always returns a new wrapper, even when there is no container info; callers that must
        // know whether indexes exist use getIndexListIfAny, which returns null in that case.
        return new NodeIndexList(this);
    }

    public NodeIndexList getIndexListIfAny() {
        final NodeHandle info = getContainerInfo();
        return info == null ? null : new NodeIndexList(this);
    }

    /**
     * Walks parent links from the node up to this document. Nodes outside this document are
     * ignored, and moves inside it trigger index maintenance.
     */
    private void notifyMoved(DomNode node, boolean isAttached) {
        boolean isAttr = node.getNodeType() == Node.ATTRIBUTE_NODE;
        // For an attribute the walk starts from its getOwnerElementImpl node, not from the attribute
        // itself.
        DomNode current = isAttr ? ((AttrImpl) node).getOwnerElementImpl() : node;
        // The walk stops when it reaches this document through equals, or returns without any
        // effect once the chain runs out at null.
        for (; ; current = current.getParentLink()) {
            if (equals(current)) {
                break;
            } else if (current == null) {
                return;
            }
        }
        // ((node is now a descendant of this))
        final Document doc = node.getDocumentOrNull();
        // The owning document is marked as changed before the indexes are updated.
        if (doc != null) ((MinetraDocument)doc).markConfigChanged();
        IndexUpdater.applyIndexes(this, node, isAttached);
    }

    public final void detachNode(DomNode node) {
        notifyMoved(node, false);
    }

    public final void attachNode(DomNode node) {
        notifyMoved(node, true);
    }

    public final NameTable getStoredNamebase() {
        return readNamebase();
    }

    /**
     * Each call creates a fresh DocumentTraversalImpl, so no iterator state is shared between
     * calls or kept in the document.
     */
    public NodeIterator createNodeIterator(Node root, int whatToShow, NodeFilter filter, boolean entityReferenceExpansion) throws DOMException {
        final DocumentTraversalImpl delegate = new DocumentTraversalImpl();
        return delegate.createNodeIterator(root, whatToShow, filter, entityReferenceExpansion);
    }

    public TreeWalker createTreeWalker(Node root, int whatToShow, NodeFilter filter, boolean entityReferenceExpansion) throws DOMException {
        final DocumentTraversalImpl delegate = new DocumentTraversalImpl();
        return delegate.createTreeWalker(root, whatToShow, filter, entityReferenceExpansion);
    }

}
