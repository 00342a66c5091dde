/*
 * Each node holds a label and a reference to the next node, forming a chain; copy rebuilds the
 * whole chain on another document by attaching each label there.
 */
package minetra;

public final class ElementNode extends PersistentReference {

    public ElementNode(PageHandle page, int slot) {
        super(page, slot);
    }

    public static ElementNode create(AbstractLibraryNode doc, PageSlotCursor label) {
        ElementNode node = allocate(doc);
        node.setValue(label);
        return node;
    }

    public Cursor<PageSlotCursor> isRoot() {
        return getReference();
    }

    /**
     * The cast throws ClassCastException for any Cursor that is not an ElementNode, while null
     * passes through.
     */
    public void setSuccessor(Cursor node) {
        this.setReference((ElementNode) node);
    }

    public PageSlotCursor getAuthorityBits() {
        return getValue();
    }

    /**
     * Recurses once per remaining node, so the chain length sets the stack depth.
     */
    public ElementNode copy(AbstractLibraryNode doc) {
        ElementNode node = create(doc, getValue().attachTo(doc));
        ElementNode next = getReference();
        if (next != null) {
            node.setReference(next.copy(doc));
        }
        return node;
    }

    public PageNode getValueNode() {
        return getAuthorityBits();
    }

    /** The label that this node of the list holds. */
    public PageSlotCursor checkWritable() {
        return getAuthorityBits();
    }
}
