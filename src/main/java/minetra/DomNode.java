package minetra;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraFunctionIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.interfaces.MinetraTreeWalkerIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraQueryResultIf;
import com.minetra.query.interfaces.MinetraXQueryParam;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xpath.interfaces.MinetraXPathContextIf;

import com.ibm.icu.text.Collator;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.ls.LSSerializer;

/**
 * Base of every stored DOM node: a record in a page slot (see {@link PageNode}) that is also an
 * org.w3c.dom.Node. The record classes below it (ProcessingInstructionRecord, EntityReferenceRecord, NotationRecord, StoredNode, SlotValue,
 * NodeEntry, PersistentAttribute, AttributeNode, ...) hold the layout of one kind of node; their
 * subclasses hold the DOM behaviour.
 * <p>
 * The first byte of a record tells its kind: the top two bits 00 mark an attribute, 010 text,
 * 011 a CDATA section, 110 an element, 111 a comment; with the top two bits 10 the low six bits
 * hold the node type of the record (2 entity reference, 3 entity, 4 processing instruction,
 * 5 document, 6 document type, 7 notation, 8 document fragment, 9 library, 10 blob, 11 schema
 * document, 12 catalog).
 */
public abstract class DomNode extends PageNode implements MinetraNode, MinetraNodeIf, XPathValue {

    public DomNode(PageHandle page, int slot) {
        super(page, slot);
    }

    // ---------------------------------------------------------------------------------------
    // Loading a node from its page and slot, or from its id
    // ---------------------------------------------------------------------------------------

    /**
     * Creates the node object for the record kind given by the record's first byte (see the
     * class comment). With a null page it gives an unbound prototype, as deserializers use.
     */
    public static DomNode createForType(PageHandle page, int slot, int type) {
        switch ((type >> 6) & 3) {
        case 0:
            return new AttrImpl(page, slot);
        case 1:
            return (type & 0x20) == 0 ? (DomNode) new TextNode(page, slot) : new CDataSectionNode(page, slot);
        case 3:
            return (type & 0x20) == 0 ? (DomNode) new ElementImpl(page, slot) : new CommentNode(page, slot);
        default:
            switch (type & 63) {
            case 2: return new EntityReferenceImpl(page, slot);
            case 3: return new EntityNode(page, slot);
            case 4: return new ProcessingInstructionNode(page, slot);
            case 5: return new MinetraDocument(page, slot);
            case 6: return new DocumentTypeImpl(page, slot);
            case 7: return new NotationNode(page, slot);
            case 8: return new DocumentFragmentNode(page, slot);
            case 9: return new LibraryImpl(page, slot);
            case 10: return new DomBlobNode(page, slot);
            case 11: return new SchemaDocument(page, slot);
            case 12: return new MinetraCatalog(page, slot);
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown node type " + type
                        + (page == null ? "" : " (page: " + page.getPageId() + " slot: " + slot + ")"));
            }
        }
    }

    public static DomNode newInstance(PageHandle page, int slot, int type) {
        return createForType(page, slot, type);
    }

    public static DomNode nodeOfType(PageHandle page, int slot, int type) {
        return createForType(page, slot, type);
    }

    /** Loads the node stored in the given slot of the page, or null when there is no page. */
    public static DomNode forSlot(PageHandle page, int slot) {
        if (page == null) {
            return null;
        }
        return createForType(page, slot, slotType(page, slot));
    }

    public static DomNode nodeAt(PageHandle page, int slot) {
        return forSlot(page, slot);
    }

    public static DomNode ofPage(PageHandle page, int slot) {
        return forSlot(page, slot);
    }

    public static DomNode fromPage(PageHandle page, int slot) {
        return forSlot(page, slot);
    }

    public static DomNode fromSlot(PageHandle page, int slot) {
        return forSlot(page, slot);
    }

    public static DomNode load(PageHandle page, int slot) {
        return forSlot(page, slot);
    }

    public static DomNode create(PageHandle page, int slot) {
        return forSlot(page, slot);
    }

    public static DomNode forPageSlot(PageHandle page, int slot) {
        return forSlot(page, slot);
    }

    /** Loads the node with the given id (page number and slot), or null for id 0. */
    public static DomNode nodeFor(AbstractSession session, long id) {
        if (id == 0) {
            return null;
        }
        return forSlot(loadPage(session, id), slotOf(id));
    }

    public static DomNode nodeForId(AbstractSession session, long id) {
        return nodeFor(session, id);
    }

    public static DomNode openNode(AbstractSession session, long id) {
        return nodeFor(session, id);
    }

    /** Loads the node with the given id (the register of unattached nodes keeps attributes apart). */
    public static DomNode openDocumentNode(AbstractSession session, long id) {
        return nodeFor(session, id);
    }

    /** Loads the node with the given id after locking its page in the given mode. */
    public static DomNode nodeForLocked(AbstractSession session, long id, int lockMode) {
        if (id == 0) {
            return null;
        }
        PageHandle page = loadPage(session, id);
        page.getData(lockMode);
        return forSlot(page, slotOf(id));
    }

    public static DomNode lookup(AbstractLibraryNode context, long id, int lockMode) {
        return nodeForLocked(context.getSession(), id, lockMode);
    }

    /** The element with the given id; for a hit inside a text node, the element around it. */
    public static DomNode elementFor(AbstractSession session, long id) {
        DomNode node = nodeFor(session, id);
        while (node != null && node.getNodeType() != ELEMENT_NODE) {
            node = node.getParentNode();
        }
        return node;
    }

    // ---------------------------------------------------------------------------------------
    // Links: each record class maps these onto its own fields. A kind of node that has no such
    // field keeps the default (no link; setting one is refused).
    // ---------------------------------------------------------------------------------------

    public DomNode getParentLink() {
        return null;
    }

    public DomNode getNextLink() {
        return null;
    }

    public DomNode getPreviousLink() {
        return null;
    }

    public DomNode getFirstChildLink() {
        return null;
    }

    public DomNode getLastChildLink() {
        return null;
    }

    public void attachParent(DomNode newParent) {
        throw new MinetraDomException(DOMException.HIERARCHY_REQUEST_ERR, getNodeName() + " has no parent link");
    }

    public void attachNext(DomNode newNext) {
        throw new MinetraDomException(DOMException.HIERARCHY_REQUEST_ERR, getNodeName() + " has no sibling links");
    }

    public void attachPrevious(DomNode newPrevious) {
        throw new MinetraDomException(DOMException.HIERARCHY_REQUEST_ERR, getNodeName() + " has no sibling links");
    }

    public void attachFirstChild(DomNode newFirst) {
        throw new MinetraDomException(DOMException.HIERARCHY_REQUEST_ERR, getNodeName() + " cannot have children");
    }

    public void attachLastChild(DomNode newLast) {
        throw new MinetraDomException(DOMException.HIERARCHY_REQUEST_ERR, getNodeName() + " cannot have children");
    }

    /** The document that holds this node, found by walking up the parents. */
    public MinetraDocument getOwnerMinetraDocument() {
        for (DomNode n = getParentLink(); n != null; n = n.getParentLink()) {
            if (n instanceof MinetraDocument) {
                return (MinetraDocument) n;
            }
        }
        return null;
    }

    // the same links under the names that the callers use

    public DomNode getParent() {
        return getParentLink();
    }

    public DomNode parent() {
        return getParentLink();
    }

    public DomNode parentNode() {
        return getParentLink();
    }

    public DomNode getParentDomNode() {
        return getParentLink();
    }

    public DomNode parentDomNode() {
        return getParentLink();
    }

    public DomNode getParentInternal() {
        return getParentLink();
    }

    /** The parent in the tree of libraries, documents and nodes. */
    public DomNode getLibraryParent() {
        return getParentLink();
    }

    public DomNode getNextSiblingNode() {
        return getNextLink();
    }

    public DomNode nextSiblingNode() {
        return getNextLink();
    }

    public DomNode nextSibling() {
        return getNextLink();
    }

    public DomNode getPreviousSiblingNode() {
        return getPreviousLink();
    }

    public DomNode previousSibling() {
        return getPreviousLink();
    }

    public DomNode getFirstChildNode() {
        return getFirstChildLink();
    }

    public DomNode firstChildNode() {
        return getFirstChildLink();
    }

    public DomNode firstChild() {
        return getFirstChildLink();
    }

    public DomNode getFirstChildInternal() {
        return getFirstChildLink();
    }

    public DomNode lastChild() {
        return getLastChildLink();
    }

    public DomNode getLastChildInternal() {
        return getLastChildLink();
    }

    public int getChildCount() {
        int count = 0;
        for (DomNode c = getFirstChildLink(); c != null; c = c.getNextLink()) {
            count++;
        }
        return count;
    }

    /** The topmost ancestor of this node. */
    public DomNode getRootNode() {
        DomNode n = this;
        for (DomNode p = n.getParentLink(); p != null; p = p.getParentLink()) {
            n = p;
        }
        return n;
    }

    // ---------------------------------------------------------------------------------------
    // Ids
    // ---------------------------------------------------------------------------------------

    /** The id of the record: page number and slot. References between records use it. */
    public long getNumericId() {
        return getObjectId();
    }

    public long getLocation() {
        return getObjectId();
    }

    public long getAddress() {
        return getObjectId();
    }

    public long getId() {
        return getNumericId();
    }

    /** The type code of the node's typed value. */
    public short getStorageType() {
        return getValueType();
    }

    /** The name of the node: its node name unless its kind names itself otherwise. */
    public String getName() {
        return getNodeName();
    }

    public String getNodeTypeName() {
        switch (getNodeType()) {
        case ELEMENT_NODE: return "element";
        case ATTRIBUTE_NODE: return "attribute";
        case TEXT_NODE: return "text";
        case CDATA_SECTION_NODE: return "cdata-section";
        case ENTITY_REFERENCE_NODE: return "entity-reference";
        case ENTITY_NODE: return "entity";
        case PROCESSING_INSTRUCTION_NODE: return "processing-instruction";
        case COMMENT_NODE: return "comment";
        case DOCUMENT_NODE: return "document";
        case DOCUMENT_TYPE_NODE: return "document-type";
        case DOCUMENT_FRAGMENT_NODE: return "document-fragment";
        case NOTATION_NODE: return "notation";
        case LIBRARY_NODE: return "library";
        case BLOB_NODE: return "blob";
        default: return "node " + getNodeType();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Documents and libraries around the node
    // ---------------------------------------------------------------------------------------

    /** The document of the node, or null for a node outside any document. */
    public MinetraDocument getDocumentOrNull() {
        return this instanceof MinetraDocument ? (MinetraDocument) this : getOwnerMinetraDocument();
    }

    public MinetraDocument getDocumentFallback() {
        return getDocumentOrNull();
    }

    public MinetraDocument getContainingDocument() {
        return getDocumentOrNull();
    }

    public MinetraDocument getMinetraDocument() {
        return getDocumentOrNull();
    }

    /** The library that holds this node's document, or null. */
    public LibraryImpl getLibraryNode() {
        MinetraDocument doc = getDocumentOrNull();
        return doc == null ? null : doc.getLibraryNode();
    }

    public LibraryImpl getOwnerLibrary() {
        return getLibraryNode();
    }

    public MinetraDocument getOwnerDocument() {
        return getOwnerMinetraDocument();
    }

    // ---------------------------------------------------------------------------------------
    // Writing
    // ---------------------------------------------------------------------------------------

    private boolean readOnly;

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /** Refuses changes to a read-only node (an entity's or entity reference's content). */
    public void checkWritable() {
        if (isReadOnly()) {
            throw new MinetraDomException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "node is read only: " + getNodeName());
        }
    }

    /** Marks this node and its descendants as entity content, which may not be changed. */
    public void markEntityContent(boolean readOnly) {
        setReadOnly(readOnly);
        for (DomNode c = getFirstChildLink(); c != null; c = c.getNextLink()) {
            c.markEntityContent(readOnly);
        }
    }

    /** Once the content below is complete (an entity reference filled), it may not be changed. */
    public void setComplete(boolean complete) {
        for (DomNode c = getFirstChildLink(); c != null; c = c.getNextLink()) {
            c.markEntityContent(complete);
        }
    }

    public void setContentFilled(boolean filled) {
        setComplete(filled);
    }

    public void beginUpdate() {
        getPage().ensureWriteLock();
    }

    public void endUpdate() {
        flushSession();
    }

    /** The node whose index entries change when this node changes: the element holding the text. */
    public DomNode findIndexNode(DomNode context) {
        DomNode parent = context.getParentLink();
        return parent != null && parent.getNodeType() == ELEMENT_NODE ? parent : null;
    }

    public DomNode getContextNode() {
        return this;
    }

    private void checkNewChild(DomNode child, Node replaced) {
        checkWritable();
        if (getPage() != null) {
            ensureWriteLock();
        }
        if (this instanceof CharacterData || this instanceof ProcessingInstruction) {
            throw new MinetraDomException(DOMException.HIERARCHY_REQUEST_ERR, getNodeName() + " cannot have children");
        }
        for (DomNode a = this; a != null; a = a.getParentLink()) {
            if (a.equals(child)) {
                throw new MinetraDomException(DOMException.HIERARCHY_REQUEST_ERR, "a node cannot be inserted into itself");
            }
        }
        checkOwner(child);
        if (child.getNodeType() == DOCUMENT_TYPE_NODE) {
            // a doctype goes only into a document that has none, and becomes its doctype
            if (!(this instanceof MinetraDocument) || ((MinetraDocument) this).findDoctype() != null) {
                throw new MinetraDomException(DOMException.HIERARCHY_REQUEST_ERR, "a doctype goes only into a document without one");
            }
            ((MinetraDocument) this).setDoctype((DocumentTypeImpl) child);
        } else if (this instanceof MinetraDocument) {
            // a document holds comments, processing instructions and a single element (a
            // fragment's children each count; the replaced child does not)
            int elements = 0;
            for (DomNode c = getFirstChildLink(); c != null; c = c.getNextLink()) {
                elements += c.getNodeType() == ELEMENT_NODE && !c.equals(child) && !c.equals(replaced) ? 1 : 0;
            }
            boolean fragment = child.getNodeType() == DOCUMENT_FRAGMENT_NODE;
            for (DomNode c = fragment ? child.getFirstChildLink() : child; c != null; c = fragment ? c.getNextLink() : null) {
                short type = c.getNodeType();
                if (type == ELEMENT_NODE ? ++elements > 1 : type != COMMENT_NODE && type != PROCESSING_INSTRUCTION_NODE) {
                    throw new MinetraDomException(DOMException.HIERARCHY_REQUEST_ERR, "a document takes no " + c.getNodeName() + " here");
                }
            }
        }
    }

    /**
     * Refuses a new child of another document than this node's (LibraryImpl refuses a child of
     * another library).
     */
    public void checkOwner(DomNode child) {
        MinetraDocument doc = getDocumentOrNull();
        if (doc != null && child.getNodeType() != DOCUMENT_NODE && !doc.equals(child.getDocumentOrNull())
                && child.getDocumentOrNull() != null) {
            throw new MinetraDomException(DOMException.WRONG_DOCUMENT_ERR, "node belongs to another document");
        }
    }

    /** Refuses a node of another document than this node's. */
    public void checkOwnership(DomNode node) {
        MinetraDocument doc = getDocumentOrNull();
        if (doc != null && node.getDocumentOrNull() != null && !doc.equals(node.getDocumentOrNull())) {
            throw new MinetraDomException(DOMException.WRONG_DOCUMENT_ERR, "node belongs to another document");
        }
    }

    private static DomNode asDomNode(Node node) {
        if (!(node instanceof DomNode)) {
            throw new MinetraDomException(DOMException.WRONG_DOCUMENT_ERR, "not a node of this database");
        }
        return (DomNode) node;
    }

    /** Unlinks this node from its parent and siblings. */
    public void unlink() {
        DomNode parent = getParentLink();
        if (parent == null) {
            return;
        }
        parent.unlinkChild(this);
        attachParent(null);
    }

    /**
     * Takes the child out of the chain of this node's children. Nodes chain their children by
     * sibling links; a library keeps them in an ordered list of its own (LibraryImpl overrides).
     */
    public void unlinkChild(DomNode child) {
        DomNode prev = child.getPreviousLink();
        DomNode next = child.getNextLink();
        if (prev == null) {
            attachFirstChild(next);
        } else {
            prev.attachNext(next);
        }
        if (next == null) {
            attachLastChild(prev);
        } else {
            next.attachPrevious(prev);
        }
        child.attachNext(null);
        child.attachPrevious(null);
    }

    /** Links the child between prev and next, both children of this node or null. */
    private void link(DomNode child, DomNode prev, DomNode next) {
        child.attachParent(this);
        linkChild(child, prev, next);
    }

    /** Puts the child into the chain of this node's children between prev and next. */
    public void linkChild(DomNode child, DomNode prev, DomNode next) {
        child.attachPrevious(prev);
        child.attachNext(next);
        if (prev == null) {
            attachFirstChild(child);
        } else {
            prev.attachNext(child);
        }
        if (next == null) {
            attachLastChild(child);
        } else {
            next.attachPrevious(child);
        }
    }

    /** Appends a child; with updateIndexes the document's indexes take it in. */
    public void addChild(DomNode child, boolean updateIndexes) {
        child.unlink();
        link(child, getLastChildLink(), null);
        MinetraDocument doc = getDocumentOrNull();
        if (doc != null) {
            // linked into a tree: no longer an unattached node of the session
            doc.unregisterExternalNode(child);
            if (updateIndexes) {
                doc.attachNode(child);
            }
        }
    }

    public void appendChildNode(DomNode child, boolean updateIndexes) {
        addChild(child, updateIndexes);
    }

    /** Inserts the child right after the given child of this node (at the start for null). */
    public void insertAfter(DomNode child, DomNode after) {
        if (after != null && !equals(after.getParentLink())) {
            throw new MinetraDomException(DOMException.NOT_FOUND_ERR, "reference node is not a child of this node");
        }
        checkNewChild(child, null);
        detachFromIndexes(child);
        attachToIndexes(child, after, after == null ? getFirstChildLink() : after.getNextLink());
    }

    /**
     * The element that an index keys by the text of this text or CDATA child, or null: it is
     * detached before the child comes or goes and attached after, as SlotBase.setNodeValue does
     * around a changed value.
     */
    private static DomNode keyedBy(DomNode parent, DomNode child) {
        short type = child.getNodeType();
        return parent != null && parent.getNodeType() == ELEMENT_NODE
            && (type == TEXT_NODE || type == CDATA_SECTION_NODE) ? parent : null;
    }

    /**
     * Takes the child out of the indexes and unlinks it from its parent. A library or a blob,
     * which has no document, goes through the indexes of its library (IndexUpdater walks it).
     */
    private void detachFromIndexes(DomNode child) {
        MinetraDocument doc = child.getDocumentOrNull();
        DomNode keyed = keyedBy(child.getParentLink(), child);
        if (doc != null && child.getParentLink() != null) {
            doc.detachNode(keyed != null ? keyed : child);
        } else if (doc == null && child.getParentLink() instanceof LibraryImpl) {
            ((LibraryImpl) child.getParentLink()).detachNode(child);
        }
        if (child.getParentLink() != null) {
            // live node iterators move their reference off the node before it goes
            DomNodeIterator.notifyNodeRemoved(getSession(), child);
        }
        child.unlink();
        if (doc != null && keyed != null) {
            doc.attachNode(keyed);
        }
    }

    /** Links the child between prev and next, children of this node or null, and indexes it. */
    private void attachToIndexes(DomNode child, DomNode prev, DomNode next) {
        MinetraDocument doc = child.getDocumentOrNull();
        DomNode keyed = keyedBy(this, child);
        if (doc != null && keyed != null) {
            doc.detachNode(keyed);
        }
        link(child, prev, next);
        if (doc != null) {
            doc.unregisterExternalNode(child);
            doc.attachNode(keyed != null ? keyed : child);
        } else if (this instanceof LibraryImpl) {
            ((LibraryImpl) this).attachNode(child);
        }
    }

    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        if (refChild == null) {
            return appendChild(newChild);
        }
        DomNode child = asDomNode(newChild);
        DomNode ref = asDomNode(refChild);
        if (!equals(ref.getParentLink())) {
            throw new MinetraDomException(DOMException.NOT_FOUND_ERR, "reference node is not a child of this node");
        }
        if (child.equals(ref)) {
            return newChild;
        }
        checkNewChild(child, null);
        if (child.getNodeType() == DOCUMENT_FRAGMENT_NODE) {
            for (DomNode c = child.getFirstChildLink(); c != null; c = child.getFirstChildLink()) {
                insertBefore(c, ref);
            }
            return newChild;
        }
        detachFromIndexes(child);
        attachToIndexes(child, ref.getPreviousLink(), ref);
        return newChild;
    }

    public Node appendChild(Node newChild) throws DOMException {
        DomNode child = asDomNode(newChild);
        checkNewChild(child, null);
        if (child.getNodeType() == DOCUMENT_FRAGMENT_NODE) {
            for (DomNode c = child.getFirstChildLink(); c != null; c = child.getFirstChildLink()) {
                appendChild(c);
            }
            return newChild;
        }
        detachFromIndexes(child);
        attachToIndexes(child, getLastChildLink(), null);
        return newChild;
    }

    public Node removeChild(Node oldChild) throws DOMException {
        DomNode child = asDomNode(oldChild);
        if (!equals(child.getParentLink())) {
            throw new MinetraDomException(DOMException.NOT_FOUND_ERR, "node is not a child of this node");
        }
        checkWritable();
        ensureWriteLock();
        detachFromIndexes(child);
        MinetraDocument doc = getDocumentOrNull();
        if (doc != null) {
            doc.registerExternalNode(child);
        }
        return oldChild;
    }

    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        if (newChild == oldChild) {
            return oldChild;
        }
        checkNewChild(asDomNode(newChild), oldChild);
        Node next = oldChild.getNextSibling();
        removeChild(oldChild);
        insertBefore(newChild, next);
        return oldChild;
    }

    /** Takes a node that is no longer used out of its document's register of unattached nodes. */
    public void unregister() {
        MinetraDocument doc = getDocumentOrNull();
        if (doc != null) {
            doc.unregisterExternalNode(this);
        }
    }

    /**
     * The children of this node follow its record in a serialized stream (see
     * MinetraLibraryChildIf.serialize), each record with its own children, ended by a null record.
     */
    public void writeExtra(BinaryWriter serializer) throws IOException {
        for (DomNode c = getFirstChildLink(); c != null; c = c.getNextLink()) {
            serializer.writeValue(c);
        }
        serializer.writeValue(null);
    }

    /**
     * Reads the children that writeExtra wrote and appends them, in the owner that the stream
     * reads into; a read-only node (an entity) takes them before it is read-only again.
     */
    public void readExtra(BinaryInput deserializer) throws IOException {
        boolean readOnly = isReadOnly();
        setReadOnly(false);
        for (int type = deserializer.readByte(); type != -128; type = deserializer.readByte()) {
            addChild(newInstance(null, 0, type).deserialize18(deserializer), false);
        }
        setReadOnly(readOnly);
    }

    /** Codes the names of this node and the nodes below it anew after they came from another name table. */
    public void updateNameBase(NameTable oldNamebase) {
        for (DomNode c = getFirstChildLink(); c != null; c = c.getNextLink()) {
            c.updateNameBase(oldNamebase);
        }
    }

    /** Appends this node to the new parent; returns this node. */
    public DomNode moveTo(DomNode newParent) {
        newParent.appendChild(this);
        return this;
    }

    /** Puts the replacement in this node's place under its parent; returns the replacement. */
    public DomNode replaceWith(DomNode replacement) {
        DomNode parent = getParentLink();
        if (parent != null) {
            parent.replaceChild(replacement, this);
        }
        return replacement;
    }

    /** Removes this node from its parent and frees its record and those of its descendants. */
    public void deleteNode() {
        DomNode parent = getParentLink();
        if (parent != null) {
            parent.checkWritable();
            detachFromIndexes(this);
        }
        for (DomNode c = getFirstChildLink(); c != null; c = getFirstChildLink()) {
            c.deleteNode();
        }
        MinetraDocument doc = getOwnerMinetraDocument();
        if (doc != null) {
            doc.unregisterExternalNode(this);
        }
        delete();
    }

    /** Takes the node out of its document's register of unattached nodes: something else keeps it. */
    public void unregisterFromLibrary() {
        unregister();
    }

    /** Readies a node that was imported into another document to be inserted there. */
    public void prepareCopy() {
        unlink();
        setReadOnly(false);
    }

    /** Changes are written through at once; this flushes them to the session. */
    public void applyChanges() {
        flushSession();
    }

    /**
     * The session drops its register of nodes that were made or removed and not attached: such a
     * node that is still not in a tree (no parent, or an attribute without an element) is
     * deleted together with the nodes below it.
     */
    public void releaseExternalReference() {
        if (getNavigationParent() == null && getNodeType() != DOCUMENT_NODE) {
            deleteNode();
        }
    }

    public void normalizeChildren() {
        normalize();
    }

    public void normalize() {
        DomNode c = getFirstChildLink();
        while (c != null) {
            DomNode next = c.getNextLink();
            if (c.getNodeType() == TEXT_NODE) {
                String value = c.getNodeValue();
                if (value == null || value.length() == 0) {
                    removeChild(c);
                } else {
                    while (next != null && next.getNodeType() == TEXT_NODE) {
                        DomNode after = next.getNextLink();
                        String more = next.getNodeValue();
                        value = value + (more == null ? "" : more);
                        removeChild(next);
                        next = after;
                    }
                    if (!value.equals(c.getNodeValue())) {
                        c.setNodeValue(value);
                    }
                }
            } else {
                c.normalize();
            }
            c = next;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Copies
    // ---------------------------------------------------------------------------------------

    /** A deep copy goes through copyToDocument, which a document type overrides. */
    public DomNode cloneWithDocument(boolean deep, MinetraDocument document) {
        return deep ? copyToDocument(document) : document.importNodeRecursive(this, false, true);
    }

    /** A deep copy of this node made in the given document, not yet inserted there. */
    public DomNode copyToDocument(MinetraDocument document) {
        return copyTo(document);
    }

    /** The same copy under the name that a processing instruction overrides. */
    public DomNode copyTo(MinetraDocument document) {
        return document.importNodeRecursive(this, true, true);
    }

    public DomNode copyNode(boolean deep) {
        return cloneWithDocument(deep, getOwnerMinetraDocument());
    }

    public Node cloneNode(boolean deep) {
        DomNode copy = copyNode(deep);
        notifyState(UserDataHandler.NODE_CLONED, copy);
        return copy;
    }

    /**
     * A prototype made by {@link #newInstance} for a record kind reads a node of that kind from
     * a serialized stream here: each record class names its reader in its own way.
     */
    public DomNode deserialize18(BinaryInput in) throws IOException {
        return deserialize(in);
    }

    /**
     * Reads a node of this record kind from a stream; each record class reads its own fields
     * (this object is a prototype from {@link #createForType}).
     */
    public DomNode deserialize(BinaryInput in) throws IOException {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "cannot deserialize " + getClass().getName());
    }

    // ---------------------------------------------------------------------------------------
    // User data: kept per session and node id, as the node objects are only views of records
    // ---------------------------------------------------------------------------------------

    private static final Map<AbstractSession, Map<Long, Map<String, Object[]>>> userData =
        new WeakHashMap<AbstractSession, Map<Long, Map<String, Object[]>>>();

    private Map<String, Object[]> userDataOf(boolean create) {
        synchronized (userData) {
            Map<Long, Map<String, Object[]>> bySession = userData.get(getSession());
            if (bySession == null) {
                if (!create) {
                    return null;
                }
                bySession = new HashMap<Long, Map<String, Object[]>>();
                userData.put(getSession(), bySession);
            }
            Long key = Long.valueOf(getObjectId());
            Map<String, Object[]> data = bySession.get(key);
            if (data == null && create) {
                data = new HashMap<String, Object[]>();
                bySession.put(key, data);
            }
            return data;
        }
    }

    public Object setUserData(String key, Object data, UserDataHandler handler) {
        Map<String, Object[]> map = userDataOf(data != null);
        if (map == null) {
            return null;
        }
        Object[] old = data == null ? map.remove(key) : map.put(key, new Object[] {data, handler});
        return old == null ? null : old[0];
    }

    public Object getUserData(String key) {
        Map<String, Object[]> map = userDataOf(false);
        Object[] entry = map == null ? null : map.get(key);
        return entry == null ? null : entry[0];
    }

    /** Tells the user data handlers of this node about an operation (UserDataHandler codes). */
    public void notifyState(short operation, DomNode destination) {
        Map<String, Object[]> map = userDataOf(false);
        if (map == null) {
            return;
        }
        for (Map.Entry<String, Object[]> e : new ArrayList<Map.Entry<String, Object[]>>(map.entrySet())) {
            UserDataHandler handler = (UserDataHandler) e.getValue()[1];
            if (handler != null) {
                handler.handle(operation, e.getKey(), e.getValue()[0], this, destination);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // org.w3c.dom.Node
    // ---------------------------------------------------------------------------------------

    public String getNodeValue() throws DOMException {
        return null;
    }

    public void setNodeValue(String nodeValue) throws DOMException {
        // a node whose value is defined as null ignores it
    }

    public DomNode getParentNode() {
        return getParentLink();
    }

    public NodeList getChildNodes() {
        return new LiveChildNodeList(this);
    }

    public DomNode getFirstChild() {
        return getFirstChildLink();
    }

    public DomNode getLastChild() {
        return getLastChildLink();
    }

    public DomNode getPreviousSibling() {
        return getPreviousLink();
    }

    public DomNode getNextSibling() {
        return getNextLink();
    }

    public NamedNodeMap getAttributes() {
        return null;
    }

    public boolean hasChildNodes() {
        return getFirstChildLink() != null;
    }

    public boolean isSupported(String feature, String version) {
        return getOwnerMinetraDocument() != null
            && getOwnerMinetraDocument().getImplementation().hasFeature(feature, version);
    }

    public String getNamespaceURI() {
        return null;
    }

    public String getPrefix() {
        return null;
    }

    public void setPrefix(String prefix) throws DOMException {
        throw new MinetraDomException(DOMException.NAMESPACE_ERR, "a " + getNodeTypeName() + " has no prefix");
    }

    public String getLocalName() {
        return null;
    }

    public boolean hasAttributes() {
        NamedNodeMap attributes = getAttributes();
        return attributes != null && attributes.getLength() > 0;
    }

    public String getBaseURI() {
        DomNode parent = getParentLink();
        return parent == null ? null : parent.getBaseURI();
    }

    public short compareDocumentPosition(Node other) throws DOMException {
        if (equals(other)) {
            return 0;
        }
        if (!(other instanceof DomNode)) {
            return DOCUMENT_POSITION_DISCONNECTED | DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC;
        }
        DomNode o = (DomNode) other;
        if (!topOf(this).equals(topOf(o))) {
            return (short) (DOCUMENT_POSITION_DISCONNECTED | DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC
                | (getObjectId() < o.getObjectId() ? DOCUMENT_POSITION_FOLLOWING : DOCUMENT_POSITION_PRECEDING));
        }
        if (hasAncestor(o)) {
            return (short) (DOCUMENT_POSITION_CONTAINS | DOCUMENT_POSITION_PRECEDING);
        }
        if (o.hasAncestor(this)) {
            return (short) (DOCUMENT_POSITION_CONTAINED_BY | DOCUMENT_POSITION_FOLLOWING);
        }
        short order = DocumentOrderComparator.documentOrder(this, o) < 0
            ? DOCUMENT_POSITION_FOLLOWING : DOCUMENT_POSITION_PRECEDING;
        // DOM Level 3: the order of two attributes of one element is implementation-specific
        return getNodeType() == ATTRIBUTE_NODE && o.getNodeType() == ATTRIBUTE_NODE
            && getNavigationParent().equals(o.getNavigationParent())
            ? (short) (order | DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC) : order;
    }

    /** The topmost ancestor, climbing from an attribute to its owner element. */
    private static MinetraNode topOf(MinetraNode n) {
        while (n.getNavigationParent() != null) {
            n = n.getNavigationParent();
        }
        return n;
    }

    public String getTextContent() throws DOMException {
        switch (getNodeType()) {
        case DOCUMENT_NODE:
        case DOCUMENT_TYPE_NODE:
        case NOTATION_NODE:
            return null;
        case TEXT_NODE:
        case CDATA_SECTION_NODE:
        case COMMENT_NODE:
        case PROCESSING_INSTRUCTION_NODE:
        case ATTRIBUTE_NODE:
            return getNodeValue();
        default:
            return getTextValue(false, false);
        }
    }

    /**
     * The text of the node: its value, or for an element or a node with children the text of its
     * text descendants, each followed by a space when separateWithSpaces is set, and with
     * lookInAttributes also the values of the attributes of the elements (FtsExpr.matches).
     */
    public String getTextValue(boolean separateWithSpaces, boolean lookInAttributes) {
        if (getFirstChildLink() == null && getNodeType() != ELEMENT_NODE) {
            String value = getNodeValue();
            return value == null ? "" : value;
        }
        StringBuilder sb = new StringBuilder();
        appendText(sb, separateWithSpaces, lookInAttributes);
        return sb.toString();
    }

    private void appendText(StringBuilder sb, boolean separateWithSpaces, boolean lookInAttributes) {
        NamedNodeMap attributes = lookInAttributes && getNodeType() == ELEMENT_NODE ? getAttributes() : null;
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            sb.append(attributes.item(i).getNodeValue()).append(separateWithSpaces ? " " : "");
        }
        for (DomNode c = getFirstChildLink(); c != null; c = c.getNextLink()) {
            short type = c.getNodeType();
            if (type == TEXT_NODE || type == CDATA_SECTION_NODE) {
                String value = c.getNodeValue();
                if (value != null) {
                    sb.append(value).append(separateWithSpaces ? " " : "");
                }
            } else if (type == ELEMENT_NODE || type == ENTITY_REFERENCE_NODE) {
                c.appendText(sb, separateWithSpaces, lookInAttributes);
            }
        }
    }

    /** The item after this node among its siblings (text nodes join the text that follows). */
    public XPathValue getDataModelNextSibling() {
        return getNextLink();
    }

    /**
     * The next sibling in the query data model: AttrImpl's has none, TextNode's is the node after
     * its text run.
     */
    public XPathValue getNextSiblingImpl() {
        return getDataModelNextSibling();
    }

    /**
     * Appends the text of the text nodes below this node (and with lookInAttributes the values
     * of the attributes), each followed by a space when separateWithSpaces is set.
     */
    public void appendStringValue(StringBuffer result, boolean separateWithSpaces, boolean lookInAttributes) {
        if (lookInAttributes) {
            NamedNodeMap attributes = getNodeType() == ELEMENT_NODE ? getAttributes() : null;
            for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
                result.append(attributes.item(i).getNodeValue());
                if (separateWithSpaces) {
                    result.append(' ');
                }
            }
        }
        for (DomNode c = getFirstChildLink(); c != null; c = c.getNextLink()) {
            c.appendStringValue(result, separateWithSpaces, lookInAttributes);
        }
    }

    public String getStringValue() {
        return getTextValue(false, false);
    }

    public String asString() {
        return getStringValue();
    }

    public void setTextContent(String textContent) throws DOMException {
        switch (getNodeType()) {
        case DOCUMENT_NODE:
        case DOCUMENT_TYPE_NODE:
        case NOTATION_NODE:
            return;
        case TEXT_NODE:
        case CDATA_SECTION_NODE:
        case COMMENT_NODE:
        case PROCESSING_INSTRUCTION_NODE:
        case ATTRIBUTE_NODE:
            setNodeValue(textContent);
            return;
        default:
            checkWritable();
            for (DomNode c = getFirstChildLink(); c != null; c = getFirstChildLink()) {
                removeChild(c);
            }
            if (textContent != null && textContent.length() > 0) {
                appendChild(getOwnerMinetraDocument().createTextNode(textContent));
            }
        }
    }

    public boolean isSameNode(Node other) {
        return equals(other);
    }

    public String lookupPrefix(String namespaceURI) {
        if (namespaceURI == null) {
            return null;
        }
        for (Node n = nearestElement(); n != null; n = n.getParentNode()) {
            if (n.getNodeType() != ELEMENT_NODE) {
                continue;
            }
            if (namespaceURI.equals(n.getNamespaceURI()) && n.getPrefix() != null
                    && namespaceURI.equals(lookupNamespaceURI(n.getPrefix()))) {
                return n.getPrefix();
            }
            NamedNodeMap attributes = n.getAttributes();
            for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
                Node a = attributes.item(i);
                if ("xmlns".equals(a.getPrefix()) && namespaceURI.equals(a.getNodeValue())
                        && namespaceURI.equals(lookupNamespaceURI(a.getLocalName()))) {
                    return a.getLocalName();
                }
            }
        }
        return null;
    }

    public boolean isDefaultNamespace(String namespaceURI) {
        String uri = lookupNamespaceURI(null);
        return uri == null ? namespaceURI == null : uri.equals(namespaceURI);
    }

    public String lookupNamespaceURI(String prefix) {
        for (Node n = nearestElement(); n != null; n = n.getParentNode()) {
            if (n.getNodeType() != ELEMENT_NODE) {
                continue;
            }
            String p = n.getPrefix();
            if (n.getNamespaceURI() != null && (prefix == null ? p == null : prefix.equals(p))) {
                return n.getNamespaceURI();
            }
            NamedNodeMap attributes = n.getAttributes();
            for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
                Node a = attributes.item(i);
                boolean declares = prefix == null
                    ? "xmlns".equals(a.getNodeName())
                    : "xmlns".equals(a.getPrefix()) && prefix.equals(a.getLocalName());
                if (declares) {
                    String value = a.getNodeValue();
                    return value == null || value.length() == 0 ? null : value;
                }
            }
        }
        return null;
    }

    public boolean isEqualNode(Node other) {
        if (other == null || other.getNodeType() != getNodeType()
            || !equalStrings(getNodeName(), other.getNodeName())
            || !equalStrings(getLocalName(), other.getLocalName())
            || !equalStrings(getNamespaceURI(), other.getNamespaceURI())
            || !equalStrings(getPrefix(), other.getPrefix())
            || !equalStrings(getNodeValue(), other.getNodeValue())) {
            return false;
        }
        NamedNodeMap a1 = getAttributes();
        NamedNodeMap a2 = other.getAttributes();
        int n1 = a1 == null ? 0 : a1.getLength();
        int n2 = a2 == null ? 0 : a2.getLength();
        if (n1 != n2) {
            return false;
        }
        for (int i = 0; i < n1; i++) {
            Node a = a1.item(i);
            Node b = a.getLocalName() == null ? a2.getNamedItem(a.getNodeName())
                : a2.getNamedItemNS(a.getNamespaceURI(), a.getLocalName());
            if (b == null || !a.isEqualNode(b)) {
                return false;
            }
        }
        Node c1 = getFirstChild();
        Node c2 = other.getFirstChild();
        for (; c1 != null && c2 != null; c1 = c1.getNextSibling(), c2 = c2.getNextSibling()) {
            if (!c1.isEqualNode(c2)) {
                return false;
            }
        }
        return c1 == null && c2 == null;
    }

    private static boolean equalStrings(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public Object getFeature(String feature, String version) {
        return isSupported(feature, version) ? this : null;
    }

    // ---------------------------------------------------------------------------------------
    // MinetraNode: the node as a location of the XPath model
    // ---------------------------------------------------------------------------------------

    /** The node's XPath name (name(); namespace-uri() reads it too): null for a node without one. */
    public String getXPathName() {
        short type = getNodeType();
        return type == ELEMENT_NODE || type == ATTRIBUTE_NODE || type == PROCESSING_INSTRUCTION_NODE ? getNodeName() : null;
    }

    /** This node when it is an element, else the nearest element above it. */
    private Element nearestElement() {
        if (getNodeType() == DOCUMENT_NODE) {
            return ((Document) this).getDocumentElement();
        }
        for (DomNode n = this; n != null; n = (DomNode) n.getNavigationParent()) {
            if (n.getNodeType() == ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The next following sibling element with the same expanded name as this element, or null. */
    public Element getNextSameNameSibling() {
        if (getNodeType() != ELEMENT_NODE) {
            return null;
        }
        AttrNode self = (AttrNode) this;
        for (DomNode n = getNextLink(); n != null; n = n.getNextLink()) {
            if (n.getNodeType() == ELEMENT_NODE && ((AttrNode) n).getLocalNameCode() == self.getLocalNameCode()
                && ((AttrNode) n).getNamespaceCode() == self.getNamespaceCode()) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The first child element with the given local-name and namespace-URI codes, or null. */
    public Node getFirstChildElementNamed(int localNameCode, int namespaceURICode) {
        for (DomNode n = getFirstChildLink(); n != null; n = n.getNextLink()) {
            if (n.getNodeType() == ELEMENT_NODE && ((AttrNode) n).getLocalNameCode() == localNameCode
                && ((AttrNode) n).getNamespaceCode() == namespaceURICode) {
                return n;
            }
        }
        return null;
    }

    /** The point in the parent just before this node. */
    public ContainerPoint getPosition() {
        DomNode parent = getParentLink();
        if (parent == null) {
            return null;
        }
        int index = 0;
        for (DomNode c = getPreviousLink(); c != null; c = c.getPreviousLink()) {
            index++;
        }
        return new ContainerPoint(parent, index);
    }

    public DomNode getNodeRef() {
        return this;
    }

    public DomNode getRecord() {
        return this;
    }

    /** The parent to climb to within the root: null at the root itself. */
    public MinetraNode getParentWithin(MinetraNode absoluteRoot) {
        return equals(absoluteRoot) ? null : getNavigationParent();
    }

    public MinetraNode getNavigationParent() {
        return getParentLink();
    }

    /**
     * The XPath string value of the node (string-length(), id(), the end point of a text node):
     * its text value, since a document's record class reads getStringValue as a stored field.
     */
    public String getXPathStringValue() throws XPathException {
        return getTextValue(false, false);
    }

    public Range getNodeRange() throws XPathException {
        DomNode parent = getParentNode();
        if (parent == null) {
            return new Range(new ContainerPoint(this, 0), new ContainerPoint(this, getChildCount()));
        }
        ContainerPoint start = getPosition();
        return new Range(start, new ContainerPoint(parent, start.getIndex() + 1));
    }

    public NameTable getNameBase() {
        MinetraDocument doc = getDocumentOrNull();
        return doc == null ? null : doc.getNameTable();
    }

    public short getLocationType() {
        return getNodeType();
    }

    /** The step of an XPointer path that leads from the parent to this node. */
    public String getLocationStep() {
        String test;
        switch (getNodeType()) {
        case TEXT_NODE:
        case CDATA_SECTION_NODE:
            test = "text()";
            break;
        case COMMENT_NODE:
            test = "comment()";
            break;
        case PROCESSING_INSTRUCTION_NODE:
            test = "processing-instruction()";
            break;
        default:
            test = getNodeName();
        }
        int position = 1;
        for (DomNode s = getPreviousLink(); s != null; s = s.getPreviousLink()) {
            // text() counts the text and the CDATA siblings alike, as the XPointer paths read them
            if ("text()".equals(test) ? isText(s)
                : s.getNodeType() == getNodeType() && (getNodeType() != ELEMENT_NODE || test.equals(s.getNodeName()))) {
                position++;
            }
        }
        return test + "[" + position + "]";
    }

    private static boolean isText(DomNode n) {
        return n != null && (n.getNodeType() == TEXT_NODE || n.getNodeType() == CDATA_SECTION_NODE);
    }

    public DomNode getLocationParent() {
        return getParentLink();
    }

    // ---------------------------------------------------------------------------------------
    // Document order
    // ---------------------------------------------------------------------------------------

    /** The next node in document order that is inside root (root itself excluded), or null. */
    public DomNode getNextNodeWithin(Node root) {
        return nextInDocument(root);
    }

    public DomNode followingNode(Node root) {
        return nextInDocument(root);
    }

    public DomNode nextInDocument(Node root) {
        DomNode first = getFirstChildLink();
        return first != null ? first : nextSkippingChildren(root);
    }

    public DomNode firstChildOrNext(Node root) {
        return nextInDocument(root);
    }

    /** The next node in document order after this node's descendants, inside root. */
    public DomNode nextSkippingChildren(Node root) {
        for (DomNode n = this; n != null && !n.equals(root); n = n.getParentLink()) {
            DomNode next = n.getNextLink();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    public DomNode nextSiblingOrAncestor(Node root) {
        return nextSkippingChildren(root);
    }

    /** The previous node in document order inside root (root itself excluded), or null. */
    public DomNode previousInDocument(Node root) {
        if (equals(root)) {
            return null;
        }
        DomNode prev = getPreviousLink();
        if (prev == null) {
            DomNode parent = getParentLink();
            return parent == null || parent.equals(root) ? null : parent;
        }
        for (DomNode last = prev.getLastChildLink(); last != null; last = prev.getLastChildLink()) {
            prev = last;
        }
        return prev;
    }

    public DomNode precedingNode(Node root) {
        return previousInDocument(root);
    }

    // ---------------------------------------------------------------------------------------
    // MinetraNodeIf
    // ---------------------------------------------------------------------------------------

    public Node getFirstChildElementByName(String name) {
        for (DomNode c = getFirstChildLink(); c != null; c = c.getNextLink()) {
            if (c.getNodeType() == ELEMENT_NODE && c.getNodeName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    public Node getFirstChildElementByNameNS(String ns, String name) {
        for (DomNode c = getFirstChildLink(); c != null; c = c.getNextLink()) {
            if (c.getNodeType() == ELEMENT_NODE && equalStrings(ns, c.getNamespaceURI())
                && name.equals(c.getLocalName())) {
                return c;
            }
        }
        return null;
    }

    public Node getFirstChildByType(short nodeType) {
        for (DomNode c = getFirstChildLink(); c != null; c = c.getNextLink()) {
            if (c.getNodeType() == nodeType) {
                return c;
            }
        }
        return null;
    }

    public Node getNextNodeInDocOrder(Node aRoot) {
        return nextInDocument(aRoot);
    }

    public Node getPreviousNodeInDocOrder(Node aRoot) {
        return previousInDocument(aRoot);
    }

    public boolean hasAncestor(Node anyAncestor) {
        for (MinetraNode n = getNavigationParent(); n != null; n = n.getNavigationParent()) {
            if (n.equals(anyAncestor)) {
                return true;
            }
        }
        return false;
    }

    public MinetraTreeWalkerIf getElementsByTagNameWalker(String tagName) {
        return new TagNameWalker(this, tagName, "*", true);
    }

    public MinetraTreeWalkerIf getElementsByTagNameWalkerNS(String namespace, String localName) {
        return new TagNameWalker(this, localName, namespace);
    }

    public void apply(MinetraFunctionIf job) {
        job.call(this);
    }

    public void traverseChildren(MinetraFunctionIf job) {
        for (DomNode c = getFirstChildLink(); c != null; c = c.getNextLink()) {
            job.call(c);
        }
    }

    public void traverseAncestors(MinetraFunctionIf job) {
        for (MinetraNode n = getNavigationParent(); n != null; n = n.getNavigationParent()) {
            job.call((Node) n);
        }
    }

    /** This node and its descendants, parents before children. */
    public void traverseDocumentOrder(MinetraFunctionIf job) {
        for (DomNode n = this; n != null; n = n.nextInDocument(this)) {
            job.call(n);
        }
    }

    /** This node and its descendants in reverse document order. */
    public void traverseReverseDocumentOrder(MinetraFunctionIf job) {
        DomNode n = this;
        for (DomNode last = n.getLastChildLink(); last != null; last = n.getLastChildLink()) {
            n = last;
        }
        for (; n != null && !n.equals(this); n = n.previousInDocument(this)) {
            job.call(n);
        }
        job.call(this);
    }

    /** The attributes of this node and its descendants, in document order. */
    public void traverseAttributesDocumentOrder(MinetraFunctionIf job) {
        for (DomNode n = this; n != null; n = n.nextInDocument(this)) {
            callOnAttributes(n, job);
        }
    }

    private static void callOnAttributes(DomNode n, MinetraFunctionIf job) {
        NamedNodeMap attributes = n.getNodeType() == ELEMENT_NODE ? n.getAttributes() : null;
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            job.call(attributes.item(i));
        }
    }

    /** Every node below and with this node, each element followed by its attributes. */
    public void traverseAllNodesDocumentOrder(MinetraFunctionIf job) {
        for (DomNode n = this; n != null; n = n.nextInDocument(this)) {
            job.call(n);
            callOnAttributes(n, job);
        }
    }

    public void traverseBreadthFirst(MinetraFunctionIf job) {
        LinkedList<DomNode> queue = new LinkedList<DomNode>();
        queue.add(this);
        while (!queue.isEmpty()) {
            DomNode n = queue.removeFirst();
            job.call(n);
            for (DomNode c = n.getFirstChildLink(); c != null; c = c.getNextLink()) {
                queue.add(c);
            }
        }
    }

    public MinetraXQueryQueryIf createXQuery(String queryString) {
        return new XQueryImpl(queryString, this, getDocumentOrNull());
    }

    public Iterator<? extends MinetraXQueryValueIf> executeXQuery(String query) {
        return executeXQuery(query, null, null);
    }

    public Iterator<? extends MinetraXQueryValueIf> executeXQuery(String query, MinetraDocumentIf contextNode) {
        return executeXQuery(query, null, contextNode);
    }

    public Iterator<? extends MinetraXQueryValueIf> executeXQuery(String query, MinetraXQueryParam[] parameters) {
        return executeXQuery(query, parameters, null);
    }

    public Iterator<? extends MinetraXQueryValueIf> executeXQuery(String query, MinetraXQueryParam[] parameters,
                                                                  MinetraDocumentIf creationDocument) {
        MinetraDocument doc = creationDocument == null ? getDocumentOrNull() : (MinetraDocument) creationDocument;
        return new XQueryImpl(query, this, parameters, doc).execute();
    }

    public MinetraQueryResultIf executeXPathQuery(String query) {
        return executeXPathQuery(query, null);
    }

    public MinetraQueryResultIf executeXPathQuery(String query, MinetraXPathContextIf context) {
        return new XPathQuery(query).evaluate(this, XPathContextImpl.of(this, context), false);
    }

    public MinetraQueryResultIf executeXPointerQuery(String query) {
        return executeXPointerQuery(query, null);
    }

    public MinetraQueryResultIf executeXPointerQuery(String query, MinetraXPathContextIf context) {
        return XPathQueryCompiler.evaluate(query, this, XPathContextImpl.of(this, context));
    }

    /** The context that executeXPathQuery takes by default: bounded by the node's document. */
    public MinetraXPathContextIf createXPathContext() {
        return XPathContextImpl.of(this, null);
    }

    /** A node is a link when it carries an XLink type attribute. */
    public boolean isLink() {
        return !"".equals(getLinkType());
    }

    /** The XLink type of the element ("simple", "extended", ...), or "" when it has none. */
    public String getLinkType() {
        if (getNodeType() != ELEMENT_NODE) {
            return "";
        }
        String type = ((Element) this).getAttributeNS("http://www.w3.org/1999/xlink", "type");
        return type == null ? "" : type;
    }

    public String toXml() {
        StringWriter writer = new StringWriter();
        try {
            toXml(writer, true);
        } catch (IOException e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "cannot serialize node: " + e.getMessage());
        }
        return writer.toString();
    }

    public void toXml(Writer writer, boolean displayWhitespace) throws IOException {
        DomSerializer serializer = new DomSerializer(writer, !displayWhitespace);
        serializer.write(this);
        writer.flush();
    }

    public Reader toXml(LSSerializer ls) {
        return new StringReader(ls.writeToString(this));
    }

    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // XPathValue: a node as an item of a query. Atomic operations work on its typed value,
    // the untyped string value of the node.
    // ---------------------------------------------------------------------------------------

    /** The typed value of the node: its string value as xdt:untypedAtomic. */
    public XPathValue getTypedValue() {
        return new UntypedAtomicValue(asString());
    }

    public short getValueType() {
        return 347;
    }

    public short getTypeCode() {
        return getValueType();
    }

    public String getTypeName() {
        return getTypedValue().getTypeName();
    }

    public short getNodeKind() {
        return getNodeType();
    }

    public boolean matchesType(short type) {
        return getNodeType() == type || type == 350;
    }

    public boolean isNode() {
        return true;
    }

    public boolean isNumeric() {
        return false;
    }

    public DomNode asInternalNode() {
        return this;
    }

    public MinetraNodeIf asNode() {
        return this;
    }

    /** The atomized value (SequenceResult.atomize): the node's typed value. */
    public Object unwrap() {
        return getTypedValue();
    }

    public NameTable getNamebase() {
        return getNameBase();
    }

    public NumericValue asNumber() { return getTypedValue().asNumber(); }
    public AnyUriValue asAnyUri() { return getTypedValue().asAnyUri(); }
    public boolean asBoolean() { return getTypedValue().asBoolean(); }
    public float asFloat() { return getTypedValue().asFloat(); }
    public double asDouble() { return getTypedValue().asDouble(); }
    public BigDecimal asDecimal() { return getTypedValue().asDecimal(); }
    public BigInteger asInteger() { return getTypedValue().asInteger(); }
    public long asLong() { return getTypedValue().asLong(); }
    public int asInt() { return getTypedValue().asInt(); }
    public DateTimeValue asDateTime() { return getTypedValue().asDateTime(); }
    public XsdDate asDate() { return getTypedValue().asDate(); }
    public TimeValue asTime() { return getTypedValue().asTime(); }
    public GDayValue asGDay() { return getTypedValue().asGDay(); }
    public GMonthDayValue asGMonthDay() { return getTypedValue().asGMonthDay(); }
    public GMonthValue asGMonth() { return getTypedValue().asGMonth(); }
    public GYearMonthValue asGYearMonth() { return getTypedValue().asGYearMonth(); }
    public GYearValue asGYear() { return getTypedValue().asGYear(); }
    public Duration asDuration() { return getTypedValue().asDuration(); }
    public YearMonthDurationValue asYearMonthDuration() { return getTypedValue().asYearMonthDuration(); }
    public DayTimeDuration asDayTimeDuration() { return getTypedValue().asDayTimeDuration(); }
    public AnySimpleTypeValue asAnySimpleTypeValue() { return getTypedValue().asAnySimpleTypeValue(); }
    public UntypedAtomicValue asUntypedAtomicValue() { return getTypedValue().asUntypedAtomicValue(); }
    public NotationValue asNotation() { return getTypedValue().asNotation(); }

    public QNameValue toAttributeQName(NamespaceBindings.Scope scope) {
        return QNameValue.resolveAttributeName(scope, asString());
    }

    public QNameValue toElementQName(NamespaceBindings.Scope scope) {
        return QNameValue.resolveElementName(scope, asString());
    }

    public int compareWith(XPathValue v, Collator collation) { return getTypedValue().compareWith(v, collation); }
    public boolean equalTo(XPathValue v, Collator collation) { return getTypedValue().equalTo(v, collation); }
    public boolean notEqualTo(XPathValue v, Collator collation) { return getTypedValue().notEqualTo(v, collation); }
    public boolean greaterThan(XPathValue v, Collator collation) { return getTypedValue().greaterThan(v, collation); }
    public boolean notLessThan(XPathValue v, Collator collation) { return getTypedValue().notLessThan(v, collation); }
    public boolean lessThan(XPathValue v, Collator collation) { return getTypedValue().lessThan(v, collation); }
    public boolean notGreaterThan(XPathValue v, Collator collation) { return getTypedValue().notGreaterThan(v, collation); }
    public boolean castEqualTo(XPathValue v, Collator collation) { return getTypedValue().castEqualTo(v, collation); }
    public boolean castNotEqualTo(XPathValue v, Collator collation) { return getTypedValue().castNotEqualTo(v, collation); }
    public boolean castGreaterThan(XPathValue v, Collator collation) { return getTypedValue().castGreaterThan(v, collation); }
    public boolean castNotLessThan(XPathValue v, Collator collation) { return getTypedValue().castNotLessThan(v, collation); }
    public boolean lessThanUncast(XPathValue v, Collator collation) { return getTypedValue().lessThanUncast(v, collation); }
    public boolean notGreaterThanUncast(XPathValue v, Collator collation) { return getTypedValue().notGreaterThanUncast(v, collation); }
    public XPathValue plus(XPathValue v) { return getTypedValue().plus(v); }
    public XPathValue minus(XPathValue v) { return getTypedValue().minus(v); }
    public XPathValue multipliedBy(XPathValue v) { return getTypedValue().multipliedBy(v); }
    public XPathValue dividedBy(XPathValue v) { return getTypedValue().dividedBy(v); }
    public XPathValue integerDivide(XPathValue v) { return getTypedValue().integerDivide(v); }
    public XPathValue mod(XPathValue v) { return getTypedValue().mod(v); }
    public XPathValue toDouble() { return getTypedValue().toDouble(); }

    /**
     * fn:deep-equal of two nodes: 0 when they have the same kind, name, value (compared with
     * the collation), attributes and children (comments, processing instructions and the
     * document type left out).
     */
    public int deepCompare(XPathValue other, Collator collation) {
        if (!other.isNode()) {
            return 1;
        }
        return deepEqual(this, other.asInternalNode(), collation) ? 0 : 1;
    }

    private static boolean deepEqual(Node a, Node b, Collator collation) {
        if (a.getNodeType() != b.getNodeType()
            || !equalStrings(a.getNamespaceURI(), b.getNamespaceURI())
            || !equalStrings(a.getLocalName() == null ? a.getNodeName() : a.getLocalName(),
                             b.getLocalName() == null ? b.getNodeName() : b.getLocalName())) {
            return false;
        }
        switch (a.getNodeType()) {
        case TEXT_NODE:
        case CDATA_SECTION_NODE:
            // the text node of the data model: the text and CDATA run (TextNode.asString)
            return compareStrings(((DomNode) a).asString(), ((DomNode) b).asString(), collation) == 0;
        case COMMENT_NODE:
        case PROCESSING_INSTRUCTION_NODE:
        case ATTRIBUTE_NODE:
            return compareStrings(a.getNodeValue(), b.getNodeValue(), collation) == 0;
        default:
            break;
        }
        // namespace declarations are no attributes of the data model
        NamedNodeMap a1 = a.getAttributes();
        NamedNodeMap a2 = b.getAttributes();
        int n1 = 0;
        int n2 = 0;
        for (int i = 0; a1 != null && i < a1.getLength(); i++) {
            Node x = a1.item(i);
            if (DomBuilder.isNamespaceDeclaration((Attr) x)) {
                continue;
            }
            n1++;
            Node y = x.getLocalName() == null ? a2.getNamedItem(x.getNodeName())
                : a2.getNamedItemNS(x.getNamespaceURI(), x.getLocalName());
            if (y == null || compareStrings(x.getNodeValue(), y.getNodeValue(), collation) != 0) {
                return false;
            }
        }
        for (int i = 0; a2 != null && i < a2.getLength(); i++) {
            n2 += DomBuilder.isNamespaceDeclaration((Attr) a2.item(i)) ? 0 : 1;
        }
        if (n1 != n2) {
            return false;
        }
        Node c1 = nextCompared(a.getFirstChild());
        Node c2 = nextCompared(b.getFirstChild());
        for (; c1 != null && c2 != null; c1 = nextCompared((Node) ((DomNode) c1).getNextSiblingImpl()),
                 c2 = nextCompared((Node) ((DomNode) c2).getNextSiblingImpl())) {
            if (!deepEqual(c1, c2, collation)) {
                return false;
            }
        }
        return c1 == null && c2 == null;
    }

    /** The node or the next sibling that deep-equal compares: no comment, processing instruction or document type. */
    private static Node nextCompared(Node n) {
        while (n != null && (n.getNodeType() == COMMENT_NODE || n.getNodeType() == PROCESSING_INSTRUCTION_NODE
                             || n.getNodeType() == DOCUMENT_TYPE_NODE)) {
            n = n.getNextSibling();
        }
        return n;
    }

    private static int compareStrings(String a, String b, Collator collation) {
        a = a == null ? "" : a;
        b = b == null ? "" : b;
        return collation == null ? a.compareTo(b) : collation.compare(a, b);
    }
}
