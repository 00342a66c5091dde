/*
 * Presents a version list held by a LinkRef as a linked node list. head and setHead read and write
 * the link's child reference, so the first entry lives in that link. addVersion wraps a version in
 * a VersionedNodeRef and pushes it at the head. Removal goes through removeElement.
 */
package minetra;

/**
 * Adapter class for version control.
 */
public final class VersionListAdapter extends LinkedNodeList {
    
    /**
     * Construct an instance on a version-list.
     */
    public VersionListAdapter(LinkRef versionListLink) {
	versionList = versionListLink;
    }

    public void addVersion(LibraryVersion node) {
        VersionedNodeRef vlnode = VersionedNodeRef.create(versionList.getDocument(), node);
	pushHead(vlnode);
    }

    public void removeVersion(LibraryVersion node) {
	unlinkVersion(node);
    }
			
    public Cursor<LibraryVersion> head() {
	return versionList.getChildRef();
    }
	    
    public void setHead(Cursor node) {
	// The cast means only VersionedNodeRef cursors are accepted; any other cursor throws
	// ClassCastException.
	versionList.setChildRef((VersionedNodeRef) node);
    }
		
    public void unlinkVersion(LibraryVersion node) {
        removeElement(node);
    }

    private final LinkRef versionList;
}
