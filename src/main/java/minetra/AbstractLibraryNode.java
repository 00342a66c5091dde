package minetra;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.versioning.interfaces.MinetraVersionIf;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Base of the children of a library: documents, libraries and blobs. The record classes below
 * (MinetraDocument, LibraryImpl, DomBlobNode) hold the stored fields; this class holds what every
 * library child does with them: its name and path, its library, its metadata and its version.
 */
public abstract class AbstractLibraryNode extends DomNode implements MinetraLibraryChildIf {

    public AbstractLibraryNode(PageHandle page, int slot) {
        super(page, slot);
    }

    /**
     * The library child stored at the given page slot, as the class its node type names.
     */
    public static AbstractLibraryNode ofPage(PageHandle page, int slot) {
        return (AbstractLibraryNode) DomNode.ofPage(page, slot);
    }

    /**
     * An empty library child of the given node type, to be filled by a deserializer.
     */
    public static AbstractLibraryNode ofPageType(PageHandle page, int slot, int type) {
        return (AbstractLibraryNode) DomNode.createForType(page, slot, type);
    }

    //----- stored fields, held by the record classes -----//

    /** The library that holds this child, or null for the root library and session nodes. */
    public abstract LibraryImpl getLibrary();

    public abstract void setLibrary(LibraryImpl library);

    public abstract String getRawName();

    public abstract void setRawName(String name);

    public abstract long getNumericId();

    public abstract void setNumericId(long id);

    /** Sets the id without the write checks, while the child is being read in. */
    public abstract void setCachedId(long id);

    /** The version of this child, or null when it is not versioned. */
    public abstract LibraryVersion getVersion();

    public abstract void setVersion(LibraryVersion version);

    /** Sets the version without the write checks, while the child is being read in. */
    public abstract void attachVersion(LibraryVersion version);

    /** The stored metadata map, or null until the first entry is set. */
    public abstract HashedStringMap getMetadataMap();

    public abstract void setMetadataMap(HashedStringMap metadata);

    /** The siblings and tree node of this child in its library, or null before it is linked. */
    public abstract LibraryChildContext getLibraryChildContext();

    public abstract void setLibraryChildContext(LibraryChildContext context);

    /**
     * Reads a child written by serialize into this empty prototype's kind of record (see
     * ofPageType); the record classes read their fields in deserialize18.
     */
    public AbstractLibraryNode copyWithFilter(BinaryInput in) throws IOException {
        return (AbstractLibraryNode) deserialize18(in);
    }

    //----- library -----//

    /**
     * The context of this child in its library, made with its tree node on first use, when the
     * child is linked into the library that is its parent.
     */
    private LibraryChildContext context() {
        LibraryChildContext context = getLibraryChildContext();
        if (context == null) {
            DomNode parent = getParentLink();
            LibraryImpl library = parent instanceof LibraryImpl ? (LibraryImpl) parent : getLibrary();
            context = LibraryChildContext.create(library);
            // The tree's parent nodes are allocated beside this one: in the library, not in a
            // child that can be deleted.
            context.setLibraryTreeNode(BalancedTreeNode.allocate(library));
            setLibraryChildContext(context);
        }
        return context;
    }

    /** The node of this child in its library's balanced tree, which orders the children. */
    public BalancedTreeNode getReferenceHandle() {
        return context().getLibraryTreeNode();
    }

    /** Library children are chained by the sibling links of their context. */
    public DomNode getNextLink() {
        LibraryChildContext context = getLibraryChildContext();
        return context == null ? null : context.getNextSibling();
    }

    public DomNode getPreviousLink() {
        LibraryChildContext context = getLibraryChildContext();
        return context == null ? null : context.getPreviousSibling();
    }

    public void attachNext(DomNode newNext) {
        if (newNext != null || getLibraryChildContext() != null) {
            context().setNextSibling(newNext);
        }
    }

    public void attachPrevious(DomNode newPrevious) {
        if (newPrevious != null || getLibraryChildContext() != null) {
            context().setPreviousSibling(newPrevious);
        }
    }

    public LibraryImpl getLibraryNode() {
        return getLibrary();
    }

    /**
     * Whether this child is locked together with its library (option LOCK_WITH_PARENT).
     */
    public boolean locksWithParent() {
        return BitFlags.hasFlags(getOptions(), MinetraLibraryIf.LOCK_WITH_PARENT);
    }

    /**
     * Writes this library child to the stream in the form that LibraryImpl.readLibraryChild
     * reads back: the stream header, format version 1, the record kind and the record.
     */
    public void serialize(java.io.OutputStream out) throws java.io.IOException {
        BinaryWriter writer = new BinaryWriter(out);
        writer.writeInt(1);
        writer.writeValue(this);
        writer.flush();
    }

    /** A child that the session releases while it is in no library is deleted with what it holds. */
    public void releaseExternalReference() {
        if (getParentLink() == null) {
            deleteNode();
        }
    }

    /**
     * Puts this child back among the library's registered nodes.
     */
    public void registerWithLibrary() {
        LibraryImpl.registerNode(this);
    }

    /**
     * Takes this child out of the library's registered nodes; a versioned child is reached
     * through its version space instead.
     */
    public void unregisterFromLibrary() {
        LibraryImpl.unregisterNode(this);
    }

    /**
     * A copy of this child made in the target library, without its versions.
     */
    public AbstractLibraryNode withLibrary(LibraryImpl targetLibrary) {
        return (AbstractLibraryNode) targetLibrary.copyNode(this, true);
    }

    //----- name, id and path -----//

    public String getName() {
        return getRawName();
    }

    /**
     * A name already held by another child of the same library fails with code 106.
     */
    public void setName(String name) {
        String oldName = getRawName();
        LibraryImpl library = getLibrary();
        if (library != null && name != null && !name.equals(oldName)) {
            Node holder = library.findChildByName(name);
            if (holder != null && !holder.equals(this)) {
                throw new MinetraException(MinetraException.NAME_ALREADY_EXISTS, name);
            }
        }
        setRawName(name);
        if (library != null && getParentLink() != null) {
            library.updateNameIndex(oldName, name, this);
        }
    }

    /**
     * The path from the root library, for example "/lib/doc"; the root library is "/".
     */
    public String getFullPath() {
        LibraryImpl library = getLibrary();
        if (library == null) {
            return getNodeType() == 201 ? "/" : getName();
        }
        String parentPath = library.getFullPath();
        return parentPath.endsWith("/") ? parentPath + getName() : parentPath + "/" + getName();
    }

    /**
     * The step of a URI (XLinkUtilImpl.generateURI) that leads from the library to this child: its
     * name; the root library's step is never written.
     */
    public String getLocationStep() {
        return getLibrary() == null ? getFullPath() : getName();
    }

    public Iterator executeFullPathXPointerQuery(String xpathExpression) {
        return new PathResolver().evaluate(this, xpathExpression);
    }

    public MinetraLibraryChildIf getByPath(String xpathExpression) {
        MinetraLibraryChildIf node;
        try {
            node = new PathResolver().resolvePath(this, xpathExpression);
        } catch (MinetraException e) {
            // Only error 1015 (path not resolved) maps to null; every other error propagates.
            if (e.getErrorCode() != MinetraException.INVALID_PATH) {
                throw e;
            }
            node = null;
        }
        return node;
    }

    /**
     * Only documents have an encoding.
     */
    public String getEncoding() {
        return null;
    }

    /**
     * The user who owns this child, who is also the creator of its first version.
     */
    public int getCreator() {
        return getOwnerUserId();
    }

    //----- metadata -----//

    public Map<String, String> getMetadata() {
        return getMetadata(false);
    }

    public Map<String, String> getMetadata(boolean versionable) {
        return getMetadataFor(versionable);
    }

    public MetadataMap getMetadataFor(boolean versionable) {
        return new MetadataMap(this, versionable);
    }

    /**
     * The metadata that versions record and restore.
     */
    public MetadataMap getVersionableMetadata() {
        return getMetadataFor(true);
    }

    /**
     * Takes a metadata entry out of (add false) or into (add true) the metadata indexes of this
     * child and of the libraries above it.
     */
    public void updateIndexes(AttributeEntry entry, boolean add) {
        for (DomNode node = this; node != null; node = node.getParentLink()) {
            if (node instanceof AbstractNodeDocument) {
                NodeIndexList indexes = ((AbstractNodeDocument) node).getIndexListIfAny();
                if (indexes != null) {
                    for (Iterator itr = indexes.iterator(); itr.hasNext();) {
                        Object index = itr.next();
                        if (index instanceof NamedEntryOp) {
                            ((NamedEntryOp) index).addIfKeyMatches(entry, add);
                        }
                    }
                }
            }
        }
    }

    //----- versions -----//

    public LibraryVersion getVersionInfo() {
        return getVersion();
    }

    public void setVersionInfo(LibraryVersion version) {
        setVersion(version);
    }

    public MinetraVersionIf getMinetraVersion() {
        return getVersionInfo();
    }

    /**
     * Puts this child under version control: a new version space in its library, with version
     * 1.1 on the first branch. A child that is already versioned keeps its version.
     */
    public MinetraVersionIf makeVersionable() {
        LibraryVersion version = getVersionInfo();
        if (version != null) {
            return version;
        }
        LibraryImpl library = getLibrary();
        LinkRef versionSpace = LinkRef.create(this, library.getVersionSpaces());
        library.addVersionSpace(versionSpace);
        unregisterFromLibrary();
        return getVersionInfo();
    }
}
