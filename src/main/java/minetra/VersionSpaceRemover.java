package minetra;

/**
 * Linked list of the version spaces of a library.
 */
public final class VersionSpaceRemover extends LinkedNodeList {

    private final LibraryImpl library;

    public VersionSpaceRemover(LibraryImpl lib) {
        this.library = lib;
    }

    public void addVersionSpace(LinkRef versionSpace) {
        // A new node is always pushed at the head of the list.
        LibraryVersionNode vlnode = LibraryVersionNode.createForVersionSpace(library, versionSpace);
        pushHead(vlnode);
    }

    public void removeVersionSpace(LinkRef versionSpace) {
        removeElement(versionSpace);
    }


    /**
     * Get the first value in the list.
     *
     * @return the first value in the list.
     */
    public Cursor<LinkRef> head() {
        // The list head is read from and stored on the library, so the list state lives there.
        return library.getVersionSpaceList();
    }

    public void setHead(Cursor node) {
        library.setVersionSpaceList((LibraryVersionNode) node);
    }

    public void deleteVersionSpace(LinkRef o) {
        // Deletes only when the removal succeeded, so a version space not in the list is left
        // intact.
        if (removeElement(o))
            o.delete();
    }

    public void removeValue(PageNode node) {
        // Removing through this method deletes the version space, not just its link.
        deleteVersionSpace((LinkRef) node);
    }



}
