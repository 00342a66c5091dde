package minetra;

/**
 * Linked list of the version spaces of a library.
 */
public final class VersionSpaceRemover extends LinkedNodeList {

    private final DocumentLibrary library;

    public VersionSpaceRemover(DocumentLibrary lib) {
        this.library = lib;
    }

    public void addVersionSpace(BranchRef versionSpace) {
        // A new node is always pushed at the head of the list.
        LibraryVersionNode vlnode = LibraryVersionNode.createForVersionSpace(library, versionSpace);
        pushHead(vlnode);
    }

    public void removeVersionSpace(BranchRef versionSpace) {
        remove((AbstractIndexBase) versionSpace);
    }


    /**
     * Get the first value in the list.
     *
     * @return the first value in the list.
     */
    public Sequence<BranchRef> head() {
        // The list head is read from and stored on the library, so the list state lives there.
        return library.getVersionSpaces();
    }

    public void setHead(Sequence node) {
        library.setVersion((LibraryVersionNode) node);
    }

    public void deleteVersionSpace(BranchRef o) {
        // Deletes only when the removal succeeded, so a version space not in the list is left
        // intact.
        if (remove((AbstractIndexBase) o))
            o.delete();
    }

    public void removeValue(AbstractIndexBase node) {
        // Removing through this method deletes the version space, not just its link.
        deleteVersionSpace((BranchRef) node);
    }



}
