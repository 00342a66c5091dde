package minetra;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;

/**
 * Base of every stored DOM node: a record in a page slot (see {@link PageNode}) that is also an
 * org.w3c.dom.Node. The record classes below it (TreeNode2, ati, akc, StoredNode, SlotValue,
 * NodeEntry, PersistentAttribute, AttributeNode, ...) hold the layout of one kind of node; their
 * subclasses hold the DOM behaviour.
 * <p>
 * The first byte of a record tells its kind: the top two bits 00 mark an attribute, 010 text,
 * 011 a CDATA section, 110 an element, 111 a comment; with the top two bits 10 the low six bits
 * hold the node type of the record (2 entity reference, 3 entity, 4 processing instruction,
 * 5 document, 6 document type, 7 notation, 8 document fragment, 9 library, 10 blob, 11 schema
 * document).
 */
public abstract class DomNode extends PageNode implements MinetraNode, MinetraNodeIf {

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
            return new AttrNode2(page, slot);
        case 1:
            return (type & 0x20) == 0 ? (DomNode) new TextNode(page, slot) : new CDataSectionNode(page, slot);
        case 3:
            return (type & 0x20) == 0 ? (DomNode) new ElementNode3(page, slot) : new CommentNode(page, slot);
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
            default:
                throw new MinetraException(2, "Unknown node type " + type
                        + (page == null ? "" : " (page: " + page.getPageId() + " slot: " + slot + ")"));
            }
        }
    }

    public static DomNode newInstance(PageHandle page, int slot, int type) {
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

    public static DomNode hasPermission(PageHandle page, int slot) {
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

    /** Loads the document that holds the node with the given id: documents take slot 0. */
    public static DomNode openDocumentNode(AbstractSession session, long id) {
        if (id == 0) {
            return null;
        }
        return forSlot(loadPage(session, id), 0);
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
            node = (DomNode) node.getParentNode();
        }
        return node;
    }
}
