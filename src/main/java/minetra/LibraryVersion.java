package minetra;

import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Represents a specific version of a library child and branch within the version space.
 */
public final class LibraryVersion extends AbstractRecord implements MinetraVersionIf {

    /**
    * Wraps the version record stored at the given page slot.
    */
    public LibraryVersion(PageHandle page, int slot) {
        super(page, slot);
    }

    /**
     * Create a new version record for the specified library document.
     * Does not set the metadata edit list or previous version info.
     */
    public static LibraryVersion createVersion ( AbstractLibraryNode document, String id, Date date, int userId, LinkRef versionSpace ) {
        // The date is stored as milliseconds; getDate wraps it back in a new Date. The encoding is
        // taken from the document at creation time.
        LibraryVersion version = 
            create( document, id, date.getTime(), userId, document.getEncoding() );
        version.setVersionSpaceNode( versionSpace );
        return version;
    }

    /**
     * The update query and metadata edit list may be null. delete and cloneForBranch check both
     * for null, and the blob paths of checkInInternal pass a null query.
     */
    public static LibraryVersion createVersionWithEdits(
        AbstractLibraryNode document,
        UpdateQuery xupdateQuery,
        PendingEdit metadataEdits,
        String id,
        Date date,
        int userId,
        LinkRef versionSpace
        ) {
        LibraryVersion version = createVersion( document, id, date, userId, versionSpace );

        version.setUpdateQuery( xupdateQuery );
        version.setMetadata( metadataEdits );

        return version;
    }
    
    //----- Implementation -----//
    
    public AbstractLibraryNode getOwnerLibraryNode() {
        return getOwnerRef();
    }
    
    /**
     * Copies the top-level children in order, then the map entries. With a null impl the result is
     * a session document that does not belong to any library.
     */
    private MinetraDocument copyDocument(LibraryImpl impl, MinetraDocument sourceDocument) {
        MinetraDocument targetDocument = null;
        
        if (impl == null) {
            targetDocument = (MinetraDocument) getSession().createTemporaryDocument();
        }
        else {
            targetDocument = (MinetraDocument) impl.createDocument(null, null, null);
        }
    
        DomNode sourceNode = sourceDocument.getFirstChildNode();
        while (sourceNode != null) {
            DomNode targetNode = targetDocument.importChild(sourceNode);
            targetDocument.appendChild(targetNode);
            sourceNode = sourceNode.getNextSiblingNode();
        }
    
        HashedStringMap.copyEntries(sourceDocument, targetDocument);
        return targetDocument;
    }

    /**
     * Used only for a DOMImplementation that is not a LibraryImpl. The nodes are copied into a
     * document created by that implementation.
     */
    private Document importDocument(DOMImplementation impl, MinetraDocument sourceDocument) {
        DocumentType targetDocType = null;
        DocumentType sourceDocType = sourceDocument.getDoctypeNode();
        if (sourceDocType != null) {
            targetDocType = impl.createDocumentType(sourceDocType.getName(), sourceDocType.getPublicId(), sourceDocType.getSystemId());
        }
        // createDocument is given a placeholder element name plus the doctype, so the doctype is
        // already a child before any source node is copied.
        Document targetDocument = impl.createDocument(null, "dummy", targetDocType);

        // drop the placeholder document element
        targetDocument.removeChild(targetDocument.getDocumentElement());
        
        // the doctype was already created with the document; nodes that
        // precede it in the source are inserted before it
        boolean documentTypePassed = targetDocType == null;
        
        Node sourceNode = sourceDocument.getFirstChildNode();
        while (sourceNode != null) {
            // The source doctype node is never imported, because the target already has one.
            // Seeing it only switches from inserting before the doctype to appending.
            if (sourceNode.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
                Node targetNode = targetDocument.importNode(sourceNode, true);
                if (documentTypePassed) {
                    targetDocument.appendChild(targetNode);
                }
                else {
                    targetDocument.insertBefore(targetNode, targetDocument.getDoctype());
                }
            }
            else { // have document type
                documentTypePassed = true;
            }
            sourceNode = sourceNode.getNextSibling();
        }
        
        return targetDocument;
    }
    
    /**
     * Each version stores the edits that turn its successor back into itself. This builds the
     * successor's content, then applies this version's metadata edits and then its update query.
     * For v1 → v2 → v3 with v3 the latest, v1 is a copy of the live document with v3's edits
     * applied, then v2's.
     */
    private MinetraDocument reconstructDocument(LibraryImpl impl, MinetraDocument ownerdoc) {
        MinetraDocument doc = buildDocument(impl,ownerdoc);
        applyMetadata(doc, getMetadata());
        return doc.applyUpdates( getUpdateQuery() );
    }

    public boolean getAuthorityBits() {
        return isMarked();
    }
    
    /**
     * Returns the last entry when there are several, and null when this is the newest version. For
     * the newest version the live library child holds the content.
     */
    private LibraryVersion getNextVersion() {
        ArrayList<LibraryVersion> next = getVersionSpaceNode().getNextVersions( this );
        int size = next.size();

        if ( 0 == size ) return null;

        else return next.get( size - 1 );
    }

    /**
     * Releases every record this version owns before the record itself is deleted: the query, the
     * labels, the metadata edit chain and the auxiliary blob.
     */
    public void delete() {
        UpdateQuery query = getUpdateQuery();
        if ( null != query ) query.delete();

        // Removing through the iterator deletes the stored label, not just a cursor position.
        Iterator itr = getLabels();
        while ( itr.hasNext() ) {
            itr.next();
            itr.remove();
        }

        PendingEdit metadataEdits = getMetadata();
        if ( null != metadataEdits ) metadataEdits.delete();

        Blob blob = getAuxRecord();
        if (blob != null) blob.delete();

        super.delete();
    }
    
    //----- API implementation -----//
    
    public MinetraLibraryChildIf checkOutLibraryChild() {
        LibraryImpl library = getOwnerLibraryNode().getLibraryNode();
        return checkOutLibraryChild(library);
    }

    public Document checkOut() {
        LibraryImpl library = getOwnerLibraryNode().getLibraryNode();
        return checkOut(library);
    }

    public MinetraLibraryChildIf checkOutLibraryChild(MinetraLibraryIf library) {
        if (library == null) return null;
        lockForCheckOut();
        return buildLibraryChild(library);
    }

    /**
     * Return a checked out document.
     * 
     * @return  the document that was checked out
     */
    public Document checkOut(DOMImplementation impl) {
        lockForCheckOut();
        return getAsDocument(impl);
    }

    public void checkOut(OutputStream os) throws IOException {
        lockForCheckOut();
        getAsStream(os);
    }

    /**
     * The checked-out flag is the check-out lock. A second check-out fails with 5000, carrying
     * the version id and the holder's name, or null when no user is found. The current user id is
     * recorded next; check-in and abort compare the current user against getCheckedOutUserId().
     */
    private void lockForCheckOut() {
        if (isCheckedOut()) {
            MinetraUserIf user = getCheckedOutBy();
            String username = user == null ? null : user.getName();
            throw new MinetraException(MinetraException.VERSION_CHECKED_OUT,
                                     new String[] { getId(), username });
        }
        setCheckedOut(true);
        int currentUserId = getSession().getUserId();
        setCheckedOutUserId(currentUserId);
    }

    /**
     * Null when the version is not checked out.
     */
    public MinetraUserIf getCheckedOutBy() {
        if (isCheckedOut()) {
            int id = getCheckedOutUserId();
            return getSession().getDatabaseRef().createUserList().getUserById(id);
        }
        return null;
    }

    /**
     * Requires that the current user holds the check-out and that the node types match. If this is
     * the newest version, the live child is updated in place and the new version joins the same
     * branch. Otherwise a new branch is started from newLC.
     */
    private LibraryVersion checkInInternal(AbstractLibraryNode newLC) {
        if ( !isCheckedOut() ) throw new MinetraException(MinetraException.VERSION_NOT_CHECKED_OUT);

        int currentUserId = getSession().getUserId();

        if (getCheckedOutUserId() != currentUserId) {
            MinetraUserIf user = getCheckedOutBy();
            throw new MinetraException(MinetraException.VERSION_CHECKED_OUT, user == null ? null : user.getName());
        }
        
        LibraryVersion newVersion;
        AbstractLibraryNode oldLC = getOwnerLibraryNode();
        if ( newLC.getNodeType() != oldLC.getNodeType() ) throw new MinetraException(MinetraException.INVALID_PARAMETER,
                                                                              "Checking in incorrect library child type");

        if ( getNextVersion() == null ) {
            setMarked(true);
            UpdateQuery fromSourceToTargetScript, fromTargetToSourceQuery;
            
            switch ( oldLC.getNodeType() ) {
            case Node.DOCUMENT_NODE: {
                MinetraDocument oldDocument = (MinetraDocument)oldLC;
                MinetraDocument newDocument = (MinetraDocument)newLC;

                // generate query to transform old into new
                XUpdateDiffGenerator diff = new XUpdateDiffGenerator( oldDocument, newDocument );
                // The forward script is applied to the live document and then deleted. Only the
                // backward query is kept, and it goes to the new version.
                fromSourceToTargetScript = diff.diff ((Document)oldDocument);

                // generate query to transform new into old
                diff = new XUpdateDiffGenerator( newDocument, oldDocument );
                fromTargetToSourceQuery = diff.diff ((Document)oldDocument);

                // now modify old
                oldDocument.applyUpdates( fromSourceToTargetScript );
                // The encoding is set separately from the update script.
                oldDocument.setEncoding( newDocument.getEncoding() );
                fromSourceToTargetScript.delete();
                break;
            }
            case 203: {
                DomBlobNode oldBlob = (DomBlobNode)oldLC;
                DomBlobNode newBlob = (DomBlobNode)newLC;

                // Handles DomBlobNode children. The old contents move into this version's
                // auxiliary blob, and the live node receives a fresh copy of the new contents.
                // buildBlob and getAsStream read the auxiliary blob first for that reason.
                Blob oldContents = oldBlob.getBlob();
                Blob newContents = Blob.allocate( oldBlob );

                try {
                    newContents.readFrom( newBlob.getContents() );
                } catch ( IOException ioe ) {
                    throw new MinetraException(MinetraException.INTERNAL_ERROR, ioe);
                }

                setAuxRecord( oldContents );
                oldBlob.setBlob( newContents );

                // no update query; the previous contents are kept
                // in the version blob record
                fromTargetToSourceQuery = null;
                break;
            }
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                    "Unknown versionable type " + oldLC.getNodeType());
            }

            // metadata edit list to transform T into S (backwards)
            PendingEdit metadataEditsT2S = diffMetadata( newLC, oldLC, oldLC );

            // metadata edit list to transform S into T (forwards)
            PendingEdit metadataEditsS2T = diffMetadata( oldLC, newLC, oldLC );

            // apply the forward metadata edits to the current library child
            applyMetadata( oldLC, metadataEditsS2T );

            // discard the edit list
            if (metadataEditsS2T != null) metadataEditsS2T.delete();

            Branch branch = getBranchNode();
            // The live child now holds the new content. The new version therefore carries only the
            // backward edits that rebuild this version from it.
            newVersion = createVersionFromEdits( oldLC, fromTargetToSourceQuery, metadataEditsT2S );
            newVersion.setVersionBranch( branch );
            branch.setReference( newVersion );
            setMarked(false);
        }
        else {
            // if newLC is not in the branch's library or is already versioned, clone it
            LibraryImpl lib = getBranchNode().getLibrary();
            if ( !lib.equals( newLC.getLibraryNode() ) || newLC.getVersionInfo() != null ) {
                newLC = (AbstractLibraryNode)lib.copyNode( (Node)newLC, true );
            }

            UpdateQuery fromTargetToSourceQuery;
            
            switch ( oldLC.getNodeType() ) {
            case Node.DOCUMENT_NODE: {
                MinetraDocument oldDocument = (MinetraDocument)oldLC;
                MinetraDocument newDocument = (MinetraDocument)newLC;
                XUpdateDiffGenerator diff = new XUpdateDiffGenerator( newDocument, oldDocument );
                // Only the backward direction is needed, because newLC itself becomes the content
                // of the new branch.
                fromTargetToSourceQuery = diff.diff ((Document)newDocument);
                break;
            }
            case 203:
                fromTargetToSourceQuery = null;
                break;
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR,
                    "Unknown versionable type " + oldLC.getNodeType());
            }

            // metadata edit list to transform new into old
            PendingEdit metadataEdits = diffMetadata( newLC, oldLC, newLC );

            // The new version is created on newLC before the branch is built around it, and newLC
            // is unregistered only after the branch is registered.
            newVersion = createVersionFromEdits( newLC, fromTargetToSourceQuery, metadataEdits );

            Branch branch = Branch.createBranch( newLC, newVersion, getVersionSpaceNode() );
            getVersionSpaceNode().getBranchCollection().addBranch( branch );
            newVersion.setVersionBranch( branch );
            newLC.unregisterFromLibrary();
        }
        
        // The new version records the checked-in document's encoding. buildDocument later applies
        // it to rebuilt copies.
        if (newLC.getNodeType() == Node.DOCUMENT_NODE) newVersion.applyEncoding((MinetraDocument)newLC);

        setCheckedOut( false ); // the version is no longer checked out

        return newVersion;
    }

    /**
     * Check in a document that was checked out and save its contents.
     * The document parameter is an instance of the object returned by
     * checkOut for this version.
     * 
     * @param   libraryChild    the library child that is checked in
     * @return  the new libraryVersion for the checked in document
     */
    public MinetraVersionIf checkInLibraryChild(MinetraLibraryChildIf libraryChild) {
        return checkInInternal((AbstractLibraryNode)libraryChild);
    }

    public MinetraVersionIf checkIn(Document document) {
        if (! (document instanceof MinetraDocument))
            throw new MinetraException(MinetraException.WRONG_DOMIMPLEMENTATION_CHECKIN);
        return checkInInternal((AbstractLibraryNode)document);
    }

    /**
     * The id comes from the version space; the date and user are the current time and the current
     * session user. The new version is linked back to this one, registered with the version space,
     * and set as the document's version info.
     */
    private LibraryVersion createVersionFromEdits(
        AbstractLibraryNode document,
        UpdateQuery xupdateQuery,
        PendingEdit metadataEdits
        ) {
        int currentUserId = getSession().getUserId();
        LinkRef versionSpace = getVersionSpaceNode();

        LibraryVersion version = createVersionWithEdits( document, xupdateQuery, metadataEdits,
            versionSpace.getNewVersionId( this ), new Date(), currentUserId, versionSpace );

        version.setVersionSpaceNode( versionSpace );

        version.setPredecessor( this );
        getVersionSpaceNode().addVersion( version );
        document.setVersionInfo( version );

        return version;
    }

    /**
     * Does nothing when the version is not checked out.
     */
    public void abort() {
        if (!isCheckedOut()) return;
        
        int currentUserId = getSession().getUserId();
        
        // user 0 may abort any check out
        if (currentUserId != 0) {
            // check whether current user is correct
            if (currentUserId != getCheckedOutUserId()) {
                throw new MinetraException(MinetraException.VERSION_CHECKED_OUT_BY_OTHER_USER, getCheckedOutBy());
            }
        }
        // now unlock the version
        setCheckedOut(false);
    }

    /**
     * Return version as a library child.
     * 
     * @return  the library child (a document or a blob node) 
     */
    public MinetraLibraryChildIf getAsLibraryChild() {
        return buildLibraryChild((MinetraLibraryIf)null);
    }

    /**
     * Return version as a document.
     * 
     * @return  the document represented by this version
     * @throws  MinetraException if the version represents a different
     * 			kind of node other than a document
     */
    public Document getAsDocument() {
        return getAsDocument( (DOMImplementation)null );
    }
    
    /**
     * Recursion depth equals the number of later versions, because each level rebuilds its
     * successor first. This version's encoding overrides whatever the edits left.
     */
    private MinetraDocument buildDocument( LibraryImpl impl, MinetraDocument ownerdoc ) {
        MinetraDocument result;
        if ( getNextVersion() == null ) {
            result = copyDocument( impl, ownerdoc );
        }
        else {
            result = getNextVersion().reconstructDocument( impl, ownerdoc );
        }
        result.setEncoding( getEncoding() );
        return result;
    }

    /**
     * A superseded blob version reads its own auxiliary blob. The newest version reads the live
     * blob's contents.
     */
    private DomBlobNode buildBlob( LibraryImpl library, DomBlobNode blob ) {
        DomBlobNode copy ;
        if (library == null)
            copy = (DomBlobNode) getSession().createTemporaryBlob();
        else
            copy = library.createBlobNode();

        Blob contents = getAuxRecord();

        if ( contents == null ) contents = blob.getBlob();

        try {
            copy.setContents( contents.getInputStream() );
        } catch ( IOException ioe ) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, ioe);
        }

        HashedStringMap.copyEntries( blob, copy );

        // Walks from the branch's first version through getPreviousLibraryVersion, applying each
        // version's metadata, and stops before this one. This version must lie on that chain,
        // otherwise the walk reaches null.
        for (
            LibraryVersion version = getBranchNode().getReference();
            !this.equals( version );
            version = version.getPreviousLibraryVersion() 
        ) {
            applyMetadata( copy, version.getMetadata() );
        }

        return copy;
    }

    public AbstractLibraryNode buildLibraryChild( MinetraLibraryIf library ) {
        LibraryImpl domLibrary = (LibraryImpl)library;
        AbstractLibraryNode ownerlc = getOwnerLibraryNode();
        switch ( ownerlc.getNodeType() ) {
        case Node.DOCUMENT_NODE:
            return buildDocument( domLibrary, (MinetraDocument)ownerlc );
        case 203:
            return buildBlob( domLibrary, (DomBlobNode)ownerlc );
        default:
            throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Unknown versionable type " + ownerlc.getNodeType());
        }
    }
    
    /**
     * Return version as a document.
     * 
     * @return  the document represented by this version
     * @throws  MinetraException if the version represents a different
     * 			kind of node other than a document
     */
    public Document getAsDocument(DOMImplementation impl) {
        AbstractLibraryNode ownerlc = getOwnerLibraryNode();
        if ( ownerlc.getNodeType() != Node.DOCUMENT_NODE ) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER,
                "Cannot get non-document as document");
        }

        MinetraDocument ownerdoc = (MinetraDocument)ownerlc;
        // A null impl or a LibraryImpl builds directly. Any other implementation gets a session
        // copy that is then imported.
        if ( impl != null && !(impl instanceof LibraryImpl) ) {
            MinetraDocument tempDoc = buildDocument( null, ownerdoc );
            return importDocument( impl, tempDoc );
        }
        else {
            return buildDocument( (LibraryImpl)impl, ownerdoc );
        }
    }

    /**
     * Serializes the version to the given output stream.
     * Documents are serialized as XML, blobs are written as their contents.
     * 
     * @param os
     *   The outputstream to which the version is to be serialized.
     * @throws IOException
     *   When something goes wrong while writing the bytes to the stream. 
     **/
    public final void getAsStream(OutputStream os) throws IOException {
        AbstractLibraryNode lc = getOwnerLibraryNode();

        switch (lc.getNodeType()) {
        case Node.DOCUMENT_NODE:
            LSSerializer writer = new LsSerializerImpl();
            LSOutput output = new OutputDestination();
            output.setByteStream(os);

            // The newest version serializes the live document without building a copy.
            if (getNextVersion() == null) {
                writer.write(lc, output);
            } else {
                writer.write(getAsDocument(), output);
            }
            break;

        case 203:
            Blob blob = getAuxRecord();
            if (blob == null) {
                blob = ((DomBlobNode) lc).getBlob();
            }
            blob.writeTo(os);
            break;
        default:
            throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Unknown versionable type " + lc.getNodeType());
        }
    }


    /**
     * Return the creation date of the version.
     * 
     * @return  The creation date of the version.
     */
    public Date getDate() {
        return new Date( getDateInternal() );
    }
    
    //--------------------Labels------------------------//

    private VersionLabelList newLabelList() {
        return new VersionLabelList( this );
    }

    /**
     * Returns only the first label, or null when there are none.
     */
    public String getLabel() {
        VersionLabelList labels = newLabelList();
        int countLabels = labels.size();
        if ( countLabels > 0 ) {
            VersionLabel label = labels.get( 0 );
            return label.getLabelText();
        }
        return null;
    }    
    
    /**
     * Return the creator of the version.
     * 
     * @return  the user that created the version.
     */
    public MinetraUserIf getCreator() {
        int id = getCreatorUserId();
        return getSession().getDatabaseRef().createUserList().getUserById(id);
    }

    /**
     * Return the version that was ancestor of this version.
     * 
     * @return  the version that was ancestor of this version, or
     *          null if this version is first in a branch.
     */
    public LibraryVersion getPreviousLibraryVersion() {
        return getPredecessor();
    }

    /**
     * Return all versions that are descendant of this version.
     * 
     * @return   an iterator over the descendant versions; empty if there
     *           are no descendant versions.
     */
    public Iterator<LibraryVersion> getNextVersions() {
        ArrayList<LibraryVersion> nextVersions =  getVersionSpaceNode().getNextVersions( this );

        return nextVersions.iterator();
    }
    
    public Branch getBranchNode() {
        return getVersionBranch();
    }

    public LinkRef getVersionSpaceNode() {
        return readVersionSpaceNode();
    }
    
    /**
     * remove deletes the underlying label; delete relies on this.
     */
    public Iterator<String> getLabels() {
        final Iterator<VersionLabel> labels = getLabelList( this ).iterator();
        return new Iterator() {
                public boolean hasNext() {
                    return labels.hasNext();
                }

                public String nextLabel() {
                    return labels.next().getLabelText();
                }

                public void remove() {
                    labels.remove();
                }

                public Object next() {
                    return nextLabel();
                }
            };
    }

    /**
     * Add a label to the version.
     * 
     * @param   newLabel    the new label for the version
     * @throws  MinetraException
     *              the label is already used in the version space
     */
    public void addLabel(String newLabel) {
        // A label must be unique across the whole version space, not just this version.
        if ( null == newLabel ) throw new IllegalArgumentException();

        if ( getVersionSpaceNode().hasLabel(newLabel) )
            throw new MinetraException(MinetraException.VERSION_LABEL_ALREADY_EXISTS, newLabel);

        AbstractLibraryNode doc = getOwnerLibraryNode();

        VersionLabel label = VersionLabel.createLabel( doc, newLabel );
        newLabelList().addLabel( label );
    }

    private void applyEncoding(MinetraDocument doc) {
        setEncoding( doc.getEncoding() );
    }

    //-------------------Cloning-----------------------//

    public LibraryVersion cloneForBranch( Branch branch ) {
        // Copies every field onto the branch's library child. The update query, label list,
        // metadata chain and auxiliary blob are copied against the new child, while the data
        // reference is shared.
        AbstractLibraryNode libraryChild  = branch.loadOwnerNode();

        LibraryVersion version =
            create( libraryChild, getId(), getDateInternal(), getCreatorUserId(),
                getEncoding() );

        version.setMarked( isMarked() );
        version.setCheckedOut( isCheckedOut() );

        UpdateQuery query = getUpdateQuery();
        if ( null != query ) {
            // checkInInternal stores a query only for document versions, so the cast holds when
            // one is present.
            version.setUpdateQuery( query.copy( (MinetraDocument)libraryChild ) );
        }

        version.setVersionSpaceNode( branch.getSecondaryReference() );
        version.setVersionBranch( branch );
        version.setCheckedOutUserId( getCheckedOutUserId() );

        VersionLabelNode head = getLabelHead();
        if ( head != null ) {
            version.setLabelHead( head.copy( libraryChild ) );
        }

        version.setDataRef( getDataRef() );

        PendingEdit metadataEdits = getMetadata();

        if ( null != metadataEdits ) {
            version.setMetadata( metadataEdits.copyChain( libraryChild ) );
        }

        Blob blob = getAuxRecord();

        if ( null != blob ) {
            // Only the blob path of checkInInternal sets an auxiliary blob, so the cast holds when
            // one is present.
            Blob blobCopy = Blob.allocate( (DomBlobNode)libraryChild );
            try {
                blobCopy.readFrom( blob.getInputStream() );
            } catch ( IOException ioe ) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, ioe);
            }

            version.setAuxRecord( blobCopy );
        }


        return version;
    }

    //----------------Namebase management---------------//

    public void updateNamebase( NameTable oldNamebase ) {
        UpdateQuery query = getUpdateQuery();

        if ( null != query ) query.rebase( oldNamebase );
    }

    //---------------Metadata edit list--------------------------//

    private static PendingEdit diffMetadata( AbstractLibraryNode from, AbstractLibraryNode to, AbstractLibraryNode owner ) {
        // Builds an edit list that turns `from` into `to`. Keys in `to` for which replaceValue
        // reports false become set edits, and keys found only in `from` become removals. Inactive
        // entries are skipped. Each edit is prepended, so the list runs in reverse order of
        // discovery. `owner` is the node the edit records are created for.
        PendingEdit edits = null;

        MetadataMap mdFrom = from.getVersionableMetadata();
        MetadataMap mdTo = to.getVersionableMetadata();

        ChildAttributeSet esFrom = mdFrom.entries();
        ChildAttributeSet esTo = mdTo.entries();

        MetadataIterator itrTo = esTo.createIterator();

        while ( itrTo.hasNext() ) {
            AttributeEntry entry = itrTo.nextEntry();
            if ( entry.getFlagValue() ) {
                String key = entry.getEntryKey();
                String value = entry.getEntryValue();

                if ( !mdFrom.replaceValue( key, value ) ) {
                    edits = PendingEdit.createEdit( owner, key, value, false, edits );
                }
            }
        }

        MetadataIterator itrFrom = esFrom.createIterator();

        while( itrFrom.hasNext() ) {
            AttributeEntry entry = itrFrom.nextEntry();

            if ( entry.getFlagValue() ) {
                String key = entry.getEntryKey();
                if ( !mdTo.containsKey( key ) ) {
                    edits = PendingEdit.createEdit( owner, key, null, true, edits );
                }
            }
        }

        return edits;
    }

    private static void applyMetadata( AbstractLibraryNode doc, PendingEdit edits ) {
        // Edits are applied in list order; each removal or set acts on the map obtained with true.
        MetadataMap md = doc.getMetadataFor(true);
        while ( null != edits ) {
            if ( edits.getIsDelete() ) md.removeValue( edits.getKey() );
            else md.setValue( edits.getKey(), edits.getValue() );

            edits = edits.getNextEdit();
        }

    }
    
    //----- API implementation -----//


    public MinetraVersionSpaceIf getVersionSpace() {
        return getVersionSpaceNode();
    }

    public MinetraVersionIf getPreviousVersion() {
        return getPreviousLibraryVersion();
    }

    public MinetraBranchIf getBranch() {
        return getBranchNode();
    }

    public MinetraLibraryChildIf getAsLibraryChild(MinetraLibraryIf library) {
        return buildLibraryChild( library );
    }

    //----- Static methods -----//

    public static VersionLabelList getLabelList( LibraryVersion version ) {
        return version.newLabelList();
    }

} // LibraryVersion
