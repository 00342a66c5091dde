/*
 * Ties a library node to a LibraryVersion. create builds the node and then records the version,
 * which getLibraryVersion and getListValue both return. The successor is read back through
 * getCursor.
 */
package minetra;

/**
 * Wrapper class for versioned node reference.
 *
 */
public final class VersionedNodeRef extends AbstractPageNode {

    public VersionedNodeRef(PageHandle p, int ref) {
        super(p, ref);
    }

    public static VersionedNodeRef create(AbstractLibraryNode doc, LibraryVersion version) {
        VersionedNodeRef node = create(doc);
        node.setVersion(version);
        return node;
    }

    @Override
    public Cursor<LibraryVersion> getSuccessor() {
        return getCursor();
    }
    
    @Override
    @SuppressWarnings("rawtypes")
    public void setSuccessor(Cursor node) {
        // Any cursor that is not a VersionedNodeRef makes this cast throw. Otherwise the call goes
        // to the setSuccessor overload taking a VersionedNodeRef.
        setSuccessor((VersionedNodeRef)node); 
    }    
    @Override
    public LibraryVersion getLibraryVersion() {
        return getVersion();
    }

    public LibraryVersion getListValue() {
        return getLibraryVersion();
    }    
    
}
