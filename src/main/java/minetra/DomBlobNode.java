package minetra;

import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraXQueryParam;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Iterator;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * DOM Blob Node implementation.
 */
public final class DomBlobNode extends BlobNodeRecord implements MinetraBlobNodeIf {

	public DomBlobNode(final PageHandle page, final int slot) {
		super(page, slot);
	}

    /**
     * Creates the blob, sets its owning library as parent and allocates its content storage. Every
     * other method reaches the content through getContentBlob, so the metadata must be in place
     * before the node is used.
     */
    public static DomBlobNode createBlob(final AbstractSegment segment, final LibraryImpl ownerLibrary, final long id, int options) {
        // bit 8 of the options marks a temporary blob
        boolean temporary = (options & 8) != 0;
        final DomBlobNode blob = createNode(segment, temporary, 2, 10, id, options);
        blob.writeParent(ownerLibrary);
        final Blob metaData = Blob.allocate(blob);
        blob.setMetadata(metaData);
        return blob;
    }

    @Override
    public void delete() {
        // The content storage is deleted first, while the node itself still exists.
        getContentBlob().delete();
        super.delete();
    }

    /**
     * A blob is a leaf. All four child-changing DOM calls throw HIERARCHY_REQUEST_ERR.
     */
    @Override
	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
		throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,
				"This node cannot have any children.");
	}
	
	@Override
	public Node replaceChild(Node newChild, Node oldChild)  throws DOMException {
		throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,
		"This node cannot have any children.");
	}
	
	@Override
	public Node removeChild(Node oldChild)  throws DOMException {
		throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,
		"This node cannot have any children.");
	}

	@Override
	public Node appendChild(Node newChild)  throws DOMException {
		throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,
		"This node cannot have any children.");
	}


    /**
     * Replaces the content from the stream after prepareWrite, inside a beginModify/endModify
     * pair.
     */
    public void setContents(final InputStream blobInputStream) throws IOException {
        prepareWrite();
        beginModify();
        try {
            getContentBlob().readFrom(blobInputStream);
        } finally {
            endModify();
        }
	}

    /**
     * Like the stream-taking overload, this checks the write access and takes the write lock
     * before the output stream is opened.
     */
    public OutputStream setContents() {
        prepareWrite();
        beginModify();
        return getContentBlob().openOutputStream();
    }

    public InputStream getContents() {
        return getContentBlob().openInputStream();
    }

    public long getSize() {
	    return getContentBlob().getSize();
    }

    public void writeTo(final OutputStream out) throws IOException {
        getContentBlob().writeTo(out);
    }

    public short getNodeType() {
        return 203;
    }

    public String getNodeName() {
        return "#blob";
    }

	// Xquery support
	public Iterator<? extends MinetraXQueryValueIf> executeXQuery(final String query, final MinetraXQueryParam[] params, final MinetraDocumentIf creationDocument)
	{
		throw new MinetraException(MinetraException.XQUERY_UNSUPPORTED, "Cannot execute queries on DomBlobNodes");
	}

    // internal serialization methods

    /** The record (BlobNodeRecord's writer), which hands on to writeExtra for the content. */
    public void writeContent(final BinaryWriter serializer) throws IOException {
        serialize(serializer);
    }

    public void readExtra(final BinaryInput deserializer) throws IOException {
        readBlobContent(deserializer);
    }

    public void writeExtra(final BinaryWriter serializer) throws IOException {
        // Serialized form is the content size as a long, then the content bytes, then the links.
        // readBlobContent reads them in this order.
        final long size = getSize();
        serializer.writeLong(size);
        final InputStream contents = getContents();
        serializer.writeStream(contents);
        LinkRef.serialize(serializer, this);
    }

    public void readBlobContent(final BinaryInput deserializer) throws IOException  {
        // Parent and metadata must be set before setContents, which goes through getContentBlob.
        writeParent(deserializer.peekLibrary());
        setMetadata(Blob.allocate(this));
        final long size = deserializer.readLong();
        final InputStream contents = deserializer.openStream(size);
        setContents(contents);
        // Version 0 data ends after the content and holds no links.
        if (deserializer.getVersion() >= 1) {
            LinkRef.deserialize(deserializer, this);
        }
	}

    public DomBlobNode copyTo(final LibraryImpl targetLibrary) {
        final DomBlobNode blob = (DomBlobNode) targetLibrary.copyNode((Node) this, true);
        // Options, raw name, description and remaining fields are set on the copy explicitly after
        // copyNode.
        blob.setOptions(getOptions());
        blob.setRawName(getRawName());
        blob.setDescription(getDescription());
        copyFieldsTo(blob);
        return blob;
    }

    public String asString() {
        try {
            // The byte size only seeds the capacity. A size above Integer.MAX_VALUE wraps in the
            // int cast, e.g. 3,000,000,000 becomes -1,294,967,296, and the resulting exception is
            // reported by the catch below.
            StringBuffer result = new StringBuffer((int)getContentBlob().getSize());
            char charBuf[] = new char[2048];
            int nof;
            Reader reader = new InputStreamReader(getContents(), "UTF-8");
            try {
                while( (nof = reader.read(charBuf)) != -1) {
                    result.append(charBuf, 0, nof);
                }
            } finally {
                reader.close();
            }
            return result.toString();
        } catch(Throwable t) {
            throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR, t, "Internal error when trying to convert a blob storage field into a string - the blob might be too big or not encoded in UTF-8.");
        }
    }

    /** Blobs keep no indexes. */
    public com.minetra.index.interfaces.MinetraIndexListIf getIndexList() {
        throw new MinetraException(MinetraException.XQUERY_UNSUPPORTED, "DomBlobNodes have no indexes");
    }

    /** Gives the copy the same owner, group and other authority. */
    private void copyFieldsTo(DomBlobNode blob) {
        blob.setOwnerAuthority(getOwnerAuthority());
        blob.setGroupAuthority(getGroupAuthority());
        blob.setOtherAuthority(getOtherAuthority());
    }

    // the record's fields under the names used above

    public DomNode getParentLink() {
        return getParent();
    }

    public void attachParent(DomNode newParent) {
        setParent(newParent);
    }

    private Blob getContentBlob() {
        return getBlob();
    }

    private void setMetadata(Blob blob) {
        setBlob(blob);
    }

    private void writeParent(LibraryImpl library) {
        setLibrary(library);
    }

    private void prepareWrite() {
        checkWritable();
    }

    private void beginModify() {
        beginUpdate();
    }

    private void endModify() {
        endUpdate();
    }

    /** Reads a node of this kind from a stream (see DomNode.newInstance). */
    public DomNode deserialize18(BinaryInput in) throws IOException {
        return deserializeDomNode(in);
    }
}
