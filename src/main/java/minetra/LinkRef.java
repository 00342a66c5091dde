/*
 * A stored version-space record that holds the versions and branches of one library node. create()
 * names the space, then makes version "1.1" and its first branch and links them to the node. New
 * version ids come from a dotted numbering scheme built by getNewVersionId, incrementVersion and
 * setName. getVersions and getBranchCollection wrap this record in new adapter objects on each
 * call. serialize and deserialize write and read a node's version chain in a fixed order with null
 * terminators, and a version space is read only once, when the head document is read.
 */
package minetra;

import com.minetra.error.MinetraException;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Stack;

public class LinkRef extends PageRecord implements MinetraVersionSpaceIf {

    public LinkRef(PageHandle ph, int slotIndex) {
        super(ph, slotIndex);
    }

    /**
     * Version "1.1" is created first and added to the space, then set as the node's version info.
     * Its branch is created and linked both ways, from the version and from the space's branch
     * collection.
     */
    public static LinkRef create(AbstractLibraryNode n, Iterator existingVersionSpaceNodes) {
        String vsName = generateName(n, existingVersionSpaceNodes);
        final LinkRef vs = createWithName(n, vsName);

        LibraryVersion version = LibraryVersion.createVersion(n, "1.1", new Date(), n.getCreator(), vs);

        vs.getVersions().addVersion(version);
        n.setVersionInfo(version);
        Branch branch = Branch.createBranch(n, version, vs);
        version.setVersionBranch(branch);
        vs.getBranchCollection().addBranch(branch);

        return vs;
    }

    private static String generateName(AbstractLibraryNode n, Iterator existingVersionSpaceNodes) {
        // Uses the node's name, or "id:" followed by the node id when the name is null.
        String vsName = n.getName();
        if (vsName == null) {
            vsName = new StringBuffer().append("id:").append(n.getId()).toString();
        }
        return vsName;
    }

    private VersionListAdapter getVersions() {
        return new VersionListAdapter(this);
    }

    public BranchNodeCursor getBranchCollection() {
        return new BranchNodeCursor(this);
    }

    /**
     * Scans every version in the space and keeps those whose predecessor equals source, so the
     * cost is linear in the number of versions.
     */
    public ArrayList<LibraryVersion> getNextVersions(final LibraryVersion source) {
        final ArrayList<LibraryVersion> nextVersions = new ArrayList<LibraryVersion>();
        for (final Iterator iterator = getVersions().iterator(); iterator.hasNext();) {
            final LibraryVersion current = (LibraryVersion) iterator.next();
            LibraryVersion previous = current.getPreviousLibraryVersion();
            if (source.equals(previous)) {
                nextVersions.add(current);
            }
        }
        return nextVersions;
    }

    private LibraryVersion getFirstVersion() {
        return findVersionById("1.1");
    }

    public String getNewVersionId(LibraryVersion lastVersion) {
        LibraryVersion lastversion;
        String result;
        if (getNextVersions(lastVersion).size() == 0) {
            result = incrementVersion(lastVersion.getId(), 1);
        } else if (getNextVersions(lastVersion).size() == 1) {
            result = new StringBuffer().append(lastVersion.getId()).append(".2.1").toString();
        } else {
            Iterator iterator = lastVersion.getNextVersions();
            lastversion = (LibraryVersion) iterator.next();
            result = getNextBranchId(lastversion.getId());
        }
        return result;
    }

    /**
     * Adds increase to the number after the last dot, for example "1.3.2" with 2 gives "1.3.4".
     * Without a dot the whole string is parsed, so "5" gives "6". A part that is not numeric
     * throws NumberFormatException.
     */
    private String incrementVersion(String version, final int increase) {
        final int lastindex = version.lastIndexOf(".") + 1;
        final int lastdigit = Integer.parseInt(version.substring(lastindex)) + increase;
        return new StringBuffer().append(version.substring(0, lastindex)).append(Integer.toString(lastdigit)).toString();
    }

    private String getNextBranchId(String version) {
        return new StringBuffer().append(incrementVersion(setName(version), 2)).append(".1").toString();

    }

    public static String setName(String version) {
        final int lastdot = version.lastIndexOf(".");
        return version.substring(0, lastdot);
    }

    public void addVersion(LibraryVersion version) {
        this.getVersions().addVersion(version);
    }

    /**
     * Checks labels by exact string equality across every label of every version.
     */
    public boolean hasLabel(String label) {
        final Iterator iterator = getVersions().iterator();

        while (iterator.hasNext()) {
            LibraryVersion version = (LibraryVersion) iterator.next();
            final Iterator labels = version.getLabels();

            while (labels.hasNext()) {
                String versionLabel = (String) labels.next();
                if (versionLabel.equals(label)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void removeVersion(LibraryVersion version) {

        this.getVersions().removeVersion(version);
        version.delete();
    }

    /**
     * Removes this space from the library through the iterator's remove. Reaching the end of the
     * iterator without finding this space throws an internal error.
     */
    public void remove() {
        final LibraryImpl lib = getLibrary();

        final Iterator<LinkRef> versionSpaces = lib.getVersionSpaces();
        while (versionSpaces.hasNext()) {
            final LinkRef versionSpace = versionSpaces.next();
            if (versionSpace.equals(this)) {

                versionSpaces.remove();
                return;
            }
        }

        throw new MinetraException(MinetraException.INTERNAL_ERROR, "Version space already removed");
    }

    public AbstractLibraryNode getDocument() {
       
        return getOwnerLibraryNode();
    }

    private LibraryImpl getLibrary() {

        return getDocument().getLibraryNode();
    }

    private Branch getFirstBranch() {
        final LibraryVersion first = getFirstVersion();
        return first.getBranchNode();
    }

    /**
     * Looks up version "1.1" and purges its branch before this record is deleted, so the space
     * must still hold a version with that id.
     */
    public void delete() {
        getFirstBranch().purge();
        super.delete();
    }

    /**
     * Returns the first version whose id matches exactly, or null when there is none.
     */
    public LibraryVersion findVersionById(String id) {
        final Iterator<LibraryVersion> iterator = getVersions().iterator();

        while (iterator.hasNext()) {
            LibraryVersion version = iterator.next();
            if (version.getId().equals(id)) {
                return version;
            }
        }
        return null;
    }

    /**
     * Returns the first version, in iteration order, that carries the label, or null when none
     * does.
     */
    public LibraryVersion findVersionByLabel(String label) {

        for (final Iterator<LibraryVersion> iterator = getVersions().iterator(); iterator.hasNext();) {
            final LibraryVersion version = iterator.next();
            for (final Iterator labels = version.getLabels(); labels.hasNext();) {
                final String versionLabel = (String) labels.next();
                if (versionLabel.equals(label)) {
                    return version;
                }
            }

        }

        return null;
    }

    public Iterator<Branch> getBranches() {
        return getBranchCollection().iterator();
    }

    /**
     * The branches are pushed onto a stack, so they are copied in reverse iteration order. The
     * first copy creates the new version space, taken from getSecondaryReference, and that space
     * is then passed to each later copyTo.
     */
    public LinkRef cloneToLibrary(LibraryImpl targetLibrary) {
        enterPermissions();
        LinkRef vs = null;

        final Stack<Branch> stack = new Stack<Branch>();
        for (Iterator itr = getBranches(); itr.hasNext();) {
            stack.push((Branch) itr.next());
        }
        while (!stack.empty()) {
            final Branch oldBranch = stack.pop();
            Branch newBranch = oldBranch.copyTo(targetLibrary, vs);
            if (vs == null) {
                vs = newBranch.getSecondaryReference();
            }
            vs.getBranchCollection().addBranch(newBranch);
        }

        targetLibrary.addVersionSpace(vs);
        leavePermissions();
        return vs;

    }

    /**
     * Record layout: a versioned flag, then an isHead flag; the version space when isHead is set;
     * the branch; the node's versions from newest back while the node owns them; a null
     * terminator; the id of the next older version, or null. A head node then adds the head
     * documents of the other branches, in reverse branch order, followed by a null terminator.
     */
    public static void serialize(final BinaryWriter serializer, AbstractLibraryNode n) throws IOException {
        LibraryVersion version = n.getVersionInfo();
        final boolean versioned = (version != null);
        serializer.writeBoolean(versioned);

        if (versioned) {
            LinkRef vspace = version.getVersionSpaceNode();

            final boolean isHead = n.equals(vspace.getDocument());
            serializer.writeBoolean(isHead);

            if (isHead) {
                serializer.writeValue(vspace);
            }

            final Branch branch = version.getBranchNode();
            serializer.writeValue(branch);

            // Stops at the first version owned by another node. Only that version's id is written,
            // so the chain can be relinked on reading.
            while ((version != null) && n.equals(version.getOwnerLibraryNode())) {
                serializer.writeValue(version);
                version = version.getPreviousLibraryVersion();
            }

            serializer.writeValue((PageNode) null);

            final String prevId = version == null ? null : version.getId();
            serializer.writeString(prevId);

            if (isHead) {
                final Stack docs = new Stack();
                for (Iterator itr = vspace.getBranches(); itr.hasNext();) {
                    final AbstractLibraryNode doc = ((Branch) itr.next()).getHeadLibraryNode();
                    docs.push(doc);
                }
                while (!docs.empty()) {
                    AbstractLibraryNode doc = (AbstractLibraryNode) docs.pop();
                    if (!n.equals(doc)) {
                        serializer.writeValue(doc);
                    }
                }
                serializer.writeValue((PageNode) null);
            }
        }
    }

    /**
     * Mirrors serialize and reads fields in the same order; a type byte of -128 stands for a null
     * record.
     */
    public static void deserialize(BinaryInput deserializer, AbstractLibraryNode n) throws IOException {
        final boolean versioned = deserializer.readBoolean();
        if (versioned) {
            LinkRef vspace;
            final boolean isHead = deserializer.readBoolean();
            if (isHead) {
                final int type = deserializer.readByte();
                // The version space is read only with the head document and is kept on the
                // deserializer. The later non-head documents of the same space take it from there,
                // so the head must be read first.
                vspace = (type == -128) ? null : (PageRecord.forPageSlotWithType((PageHandle) null, 0, type)).deserializeLinkRef(deserializer);
                deserializer.setVspace(vspace);

            } else {
                vspace = deserializer.getVspace();
            }
            int type = deserializer.readByte();
            Branch branch = (type == -128) ? null : (Branch.createWithType((PageHandle) null, 0, type)).deserializeBranch(deserializer);
            branch.setSecondaryReference(vspace);
            vspace.getBranchCollection().addBranch(branch);

            LibraryVersion version;
            LibraryVersion previous = null;
            // versions are stored from the newest back to the oldest
            while ((type = deserializer.readByte()) != -128) {
                version = (LibraryVersion.openTyped((PageHandle) null, 0, type)).readRecord(deserializer);
                version.setVersionSpaceNode(vspace);
                version.setVersionBranch(branch);
                vspace.addVersion(version);
                // The first version read is the newest one: it becomes the branch reference and is
                // attached to n. Each later version is linked as the predecessor of the one read
                // just before it.
                if (previous == null) {
                    branch.setReference(version);
                    n.attachVersion(version);

                } else
                    previous.setPredecessor(version);
                previous = version;
            }
            String prevId = deserializer.readString();
            // Links the oldest version read here to an older version already in the space, so that
            // version must have been added earlier in the same read.
            if (prevId != null) {
                version = vspace.findVersionById(prevId);
                previous.setPredecessor(version);
            }

            if (isHead) {
                // For the head, the head documents of the other branches follow until the -128
                // terminator, and each one is read through copyWithFilter.
                while ((type = deserializer.readByte()) != -128) {
                    (AbstractLibraryNode.ofPageType(null, 0, type)).copyWithFilter(deserializer);
                }
            }
        }
    }

    /**
     * Adapts findVersionByLabel to the interface; returns null when no version has the label.
     */
    public MinetraVersionIf getVersionByLabel(String label) {
       return findVersionByLabel(label);
    }

    public MinetraVersionIf getVersionById(String id) {
       return findVersionById(id);
    }

}
