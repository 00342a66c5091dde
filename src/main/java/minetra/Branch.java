/*
 * Represents a branch as a reference slot whose primary reference is the head version and whose
 * secondary reference is a LinkRef holding versions and branches. Versions form a chain through
 * getPredecessor(), and most operations walk it from the head, separating versions owned by this
 * branch's document from older ones owned by another document. purge removes only the owned run,
 * and copyTo clones that run and reattaches the clone to the older history by version id.
 */
package minetra;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.MinetraException;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;

import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class Branch extends ReferenceSlot implements MinetraBranchIf {
    public Branch(PageHandle page, int slot) {
        super(page, slot);
    }

    public static Branch createBranch(AbstractLibraryNode document, LibraryVersion version, LinkRef vs) {
        // Builds the slot on the document through createSentinel, then points it at the head
        // version and at the LinkRef vs.
        Branch branch = createSentinel(document);
        branch.setReference(version);
        branch.setSecondaryReference(vs);
        return branch;
    }

    /**
     * Returns the library of the owning node.
     */
    public LibraryImpl getLibrary() {
        return loadOwnerNode().getLibrary();
    }

    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("****************** Branch *******************");
        result.append(new StringBuffer().append("\nid             :  ").append(getId()).toString());
        Iterator<LibraryVersion> versionPointer = getVersions();
        while (versionPointer.hasNext()) {
            result.append(new StringBuffer().append("\n").append(versionPointer.next()).toString());
        }
        result.append("\n************** /Branch ***********************");
        return new String(result);
    }

    public String getId() {
        return LinkRef.setName(getReference().getId());
    }

    /**
     * Picks the version whose date is closest in either direction, or null when there are none.
     * The strict test keeps the first version met on a tie, which is nearer the head: versions
     * dated 100, 50 and 10 with a date of 30 give gaps 70, 20 and 20, so 50 wins.
     */
    public LibraryVersion findVersion(Date date) {
        Iterator<LibraryVersion> versionPointer = getVersions();
        long timeGap = Long.MAX_VALUE;
        LibraryVersion result = null;
        while (versionPointer.hasNext()) {
            LibraryVersion pointer = versionPointer.next();
            if (Math.abs(date.getTime() - pointer.getDate().getTime()) < timeGap) {
                timeGap = Math.abs(date.getTime() - pointer.getDate().getTime());
                result = pointer;
            }
        }
        return result;
    }

    public AbstractLibraryNode getHeadLibraryNode() {
        return loadOwnerNode();
    }

    public MinetraDocument getHeadMinetraDocument() {
        AbstractLibraryNode owner = loadOwnerNode();
        // Type 9 is the DOM document node type; any other head node makes this throw.
        if (owner.getNodeType() == 9) return (MinetraDocument) owner;
        throw new MinetraException(MinetraException.INVALID_PARAMETER, "Branch has no head document");
    }

    /**
     * Walks from the head version back through each getPredecessor() link until it returns null.
     * This can run past this branch into versions owned by other documents it shares history with.
     */
    public Iterator<LibraryVersion> getVersions() {
        return new Iterator() {
            private LibraryVersion pending;
            private LibraryVersion current;

            {
                // The walk starts at the head version, so the first next() returns it.
                pending = Branch.this.getReference();
            }

            public boolean hasNext() {
                return pending != null;
            }

            public LibraryVersion nextVersion() {
                if (hasNext()) {
                    current = pending;
                    pending = pending.getPredecessor();
                    return current;
                }
                throw new NoSuchElementException();
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }

            public Object next() {
                return nextVersion();
            }
        };
    }

    /**
     * Tells whether branch forked from this branch's document: it skips versions owned by branch's
     * document and checks whether the first older version belongs to this owner. It returns false
     * for the same owner or when the history ends first.
     */
    private boolean isAncestorBranch(Branch branch) {
        AbstractLibraryNode thisOwner = loadOwnerNode();
        AbstractLibraryNode branchOwner = branch.loadOwnerNode();
        if (thisOwner.equals(branchOwner)) return false;
        LibraryVersion version = branch.getReference();
        AbstractLibraryNode versionOwner;
        do {
            version = version.getPredecessor();
            if (version == null) return false;
            versionOwner = version.getOwnerLibraryNode();
        } while (versionOwner.equals(branchOwner));
        return versionOwner.equals(thisOwner);
    }

    public void purge() {
        // Branches that forked from this one are dropped from the shared collection before its
        // versions go.
        for (Iterator itr = getSecondaryReference().getBranches(); itr.hasNext(); ) {
            Branch branch = (Branch) itr.next();
            if (isAncestorBranch(branch)) itr.remove();
        }
        AbstractLibraryNode owner = loadOwnerNode();
        LibraryVersion pointer = getReference();
        LibraryVersion previousPointer;
        // Removes only the run of versions owned by this document and stops at the first version
        // from another document. The predecessor is read before removeVersion so the walk can go
        // on.
        for (; pointer != null && owner.equals(pointer.getOwnerLibraryNode()); pointer = previousPointer) {
            previousPointer = pointer.getPredecessor();
            pointer.getVersionSpaceNode().removeVersion(pointer);
        }
        owner.setVersionInfo((LibraryVersion) null);
        if (owner.getParentLink() == null) owner.registerWithLibrary();
        // Calls the superclass delete, not this class's delete, which would go through the branch
        // collection.
        super.delete();
    }

    public void discard() {
        // If the LinkRef belongs to this branch's document, the whole LinkRef is removed;
        // otherwise only this branch is purged.
        if (loadOwnerNode().equals(getSecondaryReference().getDocument())) getSecondaryReference().remove(); else purge();
    }

    public void delete() {
        getSecondaryReference().getBranchCollection().removeBranch(this);
    }

    public Branch copyTo(LibraryImpl targetLibrary, LinkRef vs) {
        LibraryVersion oldHead = getReference();
        AbstractLibraryNode oldDocument = oldHead.getOwnerLibraryNode();
        AbstractLibraryNode newDocument = oldDocument.withLibrary(targetLibrary);
        newDocument.unregisterFromLibrary();
        Branch branch = createSentinel(newDocument);
        if (vs == null) {
            String name = getSecondaryReference().getName();
            vs = LinkRef.createWithName(newDocument, name);
        }
        branch.setSecondaryReference(vs);
        LibraryVersion firstNewVersion = null;
        LibraryVersion lastOldVersion = null;
        LibraryVersion lastNewVersion = null;
        // Clones the owned versions newest first, making each clone the predecessor of the one
        // before and adding it to vs. oldDocument owns oldHead, so the loop runs at least once and
        // lastOldVersion is set.
        for (LibraryVersion version = oldHead; version != null && version.getOwnerLibraryNode().equals(oldDocument); version = version.getPredecessor()) {
            LibraryVersion newVersion = version.cloneForBranch(branch);
            if (firstNewVersion == null) firstNewVersion = newVersion;
            if (lastNewVersion != null) lastNewVersion.setPredecessor(newVersion);
            vs.addVersion(newVersion);
            lastOldVersion = version;
            lastNewVersion = newVersion;
        }
        // The oldest clone is attached to the version in vs that has the id of the first older
        // version, e.g. v3, v2 owned and v1 from another document give v3' -> v2' -> the vs
        // version with v1's id.
        LibraryVersion prev = lastOldVersion.getPredecessor();
        if (prev != null) {
            LibraryVersion v = vs.findVersionById(prev.getId());
            lastNewVersion.setPredecessor(v);
        }
        newDocument.setVersionInfo(firstNewVersion);
        branch.setReference(firstNewVersion);
        return branch;
    }

    /**
	 * @see com.minetra.versioning.interfaces.MinetraBranchIf#getVersionByDate(java.util.Date)
	 */
    public MinetraVersionIf getVersionByDate(Date date) {
        return findVersion(date);
    }

    /**
	 * @see com.minetra.versioning.interfaces.MinetraBranchIf#getHeadLibraryChild()
	 */
    public MinetraLibraryChildIf getHeadLibraryChild() {
        return getHeadLibraryNode();
    }

    /**
	 * @see com.minetra.versioning.interfaces.MinetraBranchIf#getHeadDocument()
	 */
    public MinetraDocumentIf getHeadDocument() {
        return getHeadMinetraDocument();
    }
}
