package minetra;

/**
 * A node of a library's list of version spaces: it holds one version space (a LinkRef) and links
 * to the next node.
 */
public final class LibraryVersionNode extends LibraryVersionNodeRecord {

    public LibraryVersionNode(PageHandle page, int slot) {
        super(page, slot);
    }

    public static LibraryVersionNode of(PageHandle page, int slot) {
        return new LibraryVersionNode(page, slot);
    }

    public static LibraryVersionNode ofTyped(PageHandle page, int slot, int type) {
        return new LibraryVersionNode(page, slot);
    }

    /**
     * Creates a new node in the library's storage holding the version space.
     */
    public static LibraryVersionNode createForVersionSpace(LibraryImpl library, LinkRef versionSpace) {
        LibraryVersionNode node = allocate(library);
        node.setValue(versionSpace);
        return node;
    }

    public Cursor<LinkRef> getSuccessor() {
        return getReference();
    }

    /**
     * Only another LibraryVersionNode can follow; any other Cursor fails the cast.
     */
    public void setSuccessor(Cursor<LinkRef> node) {
        setReference((LibraryVersionNode) node);
    }

    public LinkRef getListValue() {
        return getValue();
    }
}
