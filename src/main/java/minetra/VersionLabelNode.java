package minetra;

public final class VersionLabelNode extends PersistentReference {

    public VersionLabelNode(PageHandle page, int slot) {
        super(page, slot);
    }

    public static VersionLabelNode create(AbstractLibraryNode doc, VersionLabel label) {
        VersionLabelNode node = allocate(doc);
        node.setValue(label);
        return node;
    }

    public Cursor<VersionLabel> getSuccessor() {
        return getReference();
    }

    public void setSuccessor(Cursor node) {
        // The cast throws ClassCastException for a Cursor that is not a VersionLabelNode.
        this.setReference((VersionLabelNode) node);
    }

    public VersionLabel getVersionLabel() {
        return getValue();
    }

    public VersionLabelNode copy(AbstractLibraryNode doc) {
        // Copies the whole successor chain recursively, so recursion depth equals the chain
        // length.
        VersionLabelNode node = create(doc, getValue().attachTo(doc));
        VersionLabelNode next = getReference();
        if (next != null) {
            node.setReference(next.copy(doc));
        }
        return node;
    }

    public PageNode getValueNode() {
        return getVersionLabel();
    }

    /** The label that this node of the list holds. */
    public VersionLabel getListValue() {
        return getVersionLabel();
    }
}
