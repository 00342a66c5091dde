package minetra;

/**
 * The labels of a version, in the order they were added. The list head is the version's label
 * field; removing a label deletes the stored label too.
 */
public final class VersionLabelList extends LinkedNodeList {

    private final LibraryVersion version;

    public VersionLabelList(LibraryVersion version) {
        this.version = version;
    }

    public Cursor<VersionLabel> head() {
        return version.getLabelHead();
    }

    public void setHead(Cursor node) {
        version.setLabelHead((VersionLabelNode) node);
    }

    /**
     * Appends the label after the last one.
     */
    public void addLabel(VersionLabel label) {
        VersionLabelNode node = VersionLabelNode.create(version.getOwnerLibraryNode(), label);
        Cursor last = head();
        if (last == null) {
            setHead(node);
            return;
        }
        while (last.getSuccessor() != null) {
            last = last.getSuccessor();
        }
        last.setSuccessor(node);
    }

    /**
     * The label at the index, counted from the first one added.
     */
    public VersionLabel get(int index) {
        Cursor node = head();
        for (int i = 0; i < index && node != null; i++) {
            node = node.getSuccessor();
        }
        if (node == null) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        return (VersionLabel) node.getListValue();
    }

    public void removeValue(PageNode label) {
        if (removeElement(label)) {
            label.delete();
        }
    }
}
