/*
 * Keeps a byte sequence of any length in session pages, using GrowableArray's root slots as entry
 * points and its stored value as the length. Content is cut into segments of page capacity minus a
 * 29-byte header, whose two bytes at offset 27 hold the used length. Slots 0 to 9 each point at
 * one segment page, and each later slot holds a tree of child-id pages one level deeper than the
 * slot before. readFrom and BlobOutputStream feed BlobWriter, which builds the trees, and
 * MinetraBlobInputStream walks them by byte position. A short final segment may stay inline in the
 * blob's own bytes.
 */
package minetra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class Blob extends GrowableArray
{
    // Offset subtracted from a root slot index to get the depth of its subtree.
    private static final int LAST_DIRECT_SLOT = 9;
    
    // Return the depth of the subtree under the n'th root slot.
    public static int subtreeDepth(int n) {
	return depthFor(n);
    }
    
    public static int segmentSizeOf(Blob self) {
	return self.getPageCapacity();
    }

    public static int pageSizeOf(Blob self) {
	return self.getPageCapacity();
    }
    
    public static long rootIdOf(Blob self) {
	return self.getOwnerId();
    }
    
    public Blob(PageHandle page, int slot) {
	super(page, slot);
    }
    
    public static Blob allocate(DomBlobNode owner) {    
	Blob self = GrowableArray.allocate(owner);
	self.setOptions(32);
	return self;
    }
    
    /**
     * Keeps reading until the buffer is full or the stream ends, since one read may return fewer
     * bytes; readFrom treats a short count as the last segment.
     */
    private int readFully(byte[] buf, InputStream stream) throws IOException {
	int offset = 0;
	do {
	    int r = stream.read(buf, offset, (buf.length-offset));
	    if (r==-1) {
		break;
	    }
	    offset += r;
	} while (offset < buf.length);
	return offset;
    }
    
    private void writeTail(byte[] buf, int off, BlobWriter writer) {
	// Optimization: last segment contains small number of bytes. Write directly to page.
	int maxtail = getUsedSize()-64;
	// A tail up to getUsedSize() minus 64 goes inline through writeBytes and takes no page or
	// slot, and readers fetch it back with readBytes. A larger tail becomes an ordinary segment
	// page.
	if (off <= maxtail) {
	    writeBytes(buf, 0, off);
	} else {
	    writer.append(buf, 0, off);
	}
    }
    
    /**
     * Example with a segment size of 100: a 250-byte input gives two appended segments and a
     * 50-byte tail. An input of exactly 200 bytes ends with a 0-byte read, so the tail is empty.
     */
    public void readFrom(InputStream blobInputStream) throws IOException {
	// First delete the current tree.
	clearPages();
	BlobWriter writer = new BlobWriter();
	int segmentSize = getPageCapacity() - 29;
	byte[] buf = new byte[segmentSize];
	long size = 0;
	while (true) {
	    int bytesRead = readFully(buf, blobInputStream);
	    size += bytesRead;
	    if (bytesRead < segmentSize) {
		writeTail(buf, bytesRead, writer);
		break;
	    }
	    writer.append(buf, 0, bytesRead);
	}
	writeValue(size);
    }
    
    public OutputStream getOutputStream () {
	// Delete the current blob content.
	clearPages();
	// To signal the fact that the value isn't written yet. 
	writeValue(0);
	return new BlobOutputStream();
    }
    
    public InputStream getInputStream() {
	return new MinetraBlobInputStream();
    }

    public void writeTo(OutputStream out) throws IOException {
	new MinetraBlobInputStream().copyTo(out);
    }

    public void delete() {
	// Delete the current blob content.
	clearPages();
	super.delete();
    }
    
    /**
     * Slots 0 to 9 give depth 0, so each holds one segment page; slot 10 gives 1, slot 11 gives 2,
     * and so on.
     */
    private static int depthFor(int n) {
	return n < LAST_DIRECT_SLOT ? 0 : (n-LAST_DIRECT_SLOT);
    }
    
    /**
     * Releases children before their parent. On a child-id page the used length at offset 27
     * covers one 8-byte id per child, starting at offset 29.
     */
    private void freeTree(long id, int depth) {
	if (depth > 0) {
	    PageHandle page = getSession().getPage(id);
	    byte[] data = page.readData();
	    int nbytes = 29 + PageHandle.readShort(data, 27);
	    for (int i = 29; i < nbytes; i += 8) {
		long childid = PageHandle.readLong(data, i);
		freeTree(childid, depth-1);
	    }
	}
	getSession().releasePage(id);
    }
    
    /**
     * Empties the inline tail, then frees slot trees in order up to the first empty slot, which
     * relies on slots being filled from 0 without gaps, as BlobWriter does.
     */
    private void clearPages() {
	writeBytes(new byte[0], 0, 0);
	long id;
	for (int index = 0; (id = getIdAt(index)) != 0; index++) {
	    int depth = depthFor(index);
	    freeTree(id, depth);
	    setIdAt(index, 0L);
	}
    }

    public void writeExtra(BinaryWriter serializer) throws IOException {
	long size = getLength();
	serializer.writeLong(size);
	InputStream contents = getInputStream();
	serializer.writeStream(contents);
    }

    /**
     * Mirrors writeExtra: a long length followed by exactly that many bytes.
     */
    public void readExtra(BinaryInput deserializer) throws IOException {
	setOptions(32);
	long size = deserializer.readLong();
	InputStream contents = deserializer.readStream(size);
	readFrom(contents);
    }
    
    /**
     * levelPages[k] is the child-id page open at level k, kept across appends so that consecutive
     * segments share parents; segmentCount is the next root slot to assign.
     */
    private final class BlobWriter
    {
	public final Blob owner;
	private final AbstractSession session;
	private final long rootId;
	private final boolean leaf;
	private int segmentCount;
	private int depth;
	private PageHandle[] levelPages;

	private boolean isLeaf() {
	    PageHandle ownerpage = session.getPage(rootId);
	    int type = ownerpage.getPageType();
	    return type == 1;
	}
	
	private long newChain(long pageno, int level) {
	    PageHandle newpage = session.createPage(rootId, (leaf ? 1 : 9));
	    byte[] data = newpage.getDataForUpdate();
	    PageHandle.writeShort(data, 27, 8);
	    PageHandle.writeLong(data, 29, pageno);
	    levelPages[level] = newpage;
	    return addChild(newpage.getPageId(), level+1);
	}
	
	/**
	 * Returns 0 when pageno fit into the open page at this level, or a nonzero id that reached the
	 * top level and needs a root slot. A page is full when one more 8-byte id would pass the end
	 * of its data.
	 */
	private long addChild(long pageno, int level) {
	    if (level == depth) {
		return pageno;
	    }
	    if (levelPages[level] == null) {
		return newChain(pageno, level);
	    }
	    byte[] data = levelPages[level].getDataForUpdate();
	    int nbytes = PageHandle.readShort(data, 27);
	    int eofdata = 29 + nbytes;
	    if (eofdata + 8 > data.length) {
		return newChain(pageno, level);
	    }
	    PageHandle.writeShort(data, 27, nbytes+8);
	    PageHandle.writeLong(data, eofdata, pageno);
	    return 0;
	}
	
	private BlobWriter()
	{
	    owner = Blob.this;
	    session = owner.getSession();
	    rootId = rootIdOf(owner);
	    leaf = isLeaf();
	    segmentCount = 0;
	    depth = 0;
	    levelPages = new PageHandle[Blob.LAST_DIRECT_SLOT+1];
	}
	
	/**
	 * Example: the first ten appends take slots 0 to 9 at depth 0. The eleventh raises depth to 1,
	 * so its page is wrapped in a new child-id page in slot 10, and later pages join that page
	 * until it fills. The page that overflows it is wrapped again under depth 2 into slot 11.
	 */
	public void append(byte[] buf, int off, int len) {
	    PageHandle newpage = session.createPage(rootId, (leaf ? 1 : 8));
	    byte[] newa = newpage.getDataForUpdate();
	    PageHandle.writeShort(newa, 27, len);
	    System.arraycopy(buf, off, newa, 29, len);
	    long pageno = newpage.getPageId();
	    long rootid = addChild(pageno, 0);
	    if (rootid != 0) {
		int olddepth = depth;
		depth = Blob.subtreeDepth(segmentCount);
		long newroot = addChild(rootid, olddepth);
		owner.setIdAt(segmentCount++, newroot);
	    }
	}
	
    }
    
    public static void writeSegment(Blob self, byte[] buf, int fill, BlobWriter writer) {
	self.writeTail(buf, fill, writer);
    }
    
    private final class BlobOutputStream extends OutputStream
    {
	public final Blob owner;
	
	public boolean closed = false;
	public long written = 0L;
	public final BlobWriter writer;
	public final int segmentSize;
	public final byte[] buffer;
	public int fill;
	
	private BlobOutputStream() {
	    owner = Blob.this;
	    segmentSize = segmentSizeOf(owner) - 29;
	    buffer = new byte[segmentSize];
	    fill = 0;
	    writer = owner.new BlobWriter();
	}
	private void checkOpen() throws IOException {
	    if (closed) {
		throw new IOException("Output stream closed");
	    }
	}
	private void flushIfFull() {
	    if (fill == segmentSize) {
		writer.append(buffer, 0, segmentSize);
		fill = 0;
	    }
	}
	public void write(int b) throws IOException {
	    checkOpen();
	    buffer[fill++] = (byte) b;
	    flushIfFull();
	    written += 1;
	}
	/**
	 * Example with a segment size of 100, fill 30 and 250 bytes: 70 bytes complete the buffer,
	 * which is flushed. The next 100 bypass the buffer because it is empty, and the last 80 stay
	 * buffered with fill 80.
	 */
	public void write(byte[] buf, int offset, int length) throws IOException {
	    checkOpen();
	    for (int remaining = length; remaining > 0; ) {
		int toBeWritten;
		if (fill == 0 && remaining >= segmentSize) {
		    toBeWritten = segmentSize;
		    writer.append(buf, offset, segmentSize);
		} else {
		    toBeWritten = Math.min(segmentSize - fill, remaining);
		    System.arraycopy(buf, offset, buffer, fill, toBeWritten);
		    fill += toBeWritten;
		    flushIfFull();
		}
		offset += toBeWritten;
		remaining -= toBeWritten;
	    }
	    written += length;
	}
	public void close(){
	    closed = true;
	    writeSegment(owner, buffer, fill, writer);
	    owner.writeValue(written);
	}
    }
    
    /**
     * pages[k] is the page k levels above the current segment page pages[0], and indexes[k] is the
     * child position within it; indexes[0] is the root slot. A null pages array means seek must
     * rebuild the cursor, and a null pages[0] means the inline tail is current.
     */
    private final class MinetraBlobInputStream extends InputStream
    {
	public final Blob owner;
	
	private final long length;
	private long position, mark;
	private final int segmentSize;
	private int offset;
	private PageHandle[] pages;
	private int[] indexes;
	
	public MinetraBlobInputStream() {
	    owner = Blob.this;
	    length = Blob.this.getLength();
	    segmentSize = Blob.pageSizeOf(Blob.this) - 29;
	}
	
	/**
	 * Segments 0 to 9 map to direct slots. Later ones are counted from 1 past slot 9, and the loop
	 * finds how many levels hold that count. The remainders, less one per level for the segments
	 * in smaller slots, pick the child at each level. Example with nchildren 4: segment 15 becomes
	 * 6, needing depth 2 in slot 11, with index 1 at level 1 and index 0 at level 2, which is the
	 * second segment of that slot.
	 */
	private void seek() {
	    int index, depth;
	    long segment = position / segmentSize;
	    long resting = segment * segmentSize;
	    offset = (int) (position - resting);
	    depth = 0;
	    if (segment <= Blob.LAST_DIRECT_SLOT) {
		index = (int) segment;
		indexes = new int[1];
	    } else {
		segment = segment - Blob.LAST_DIRECT_SLOT;
		int nchildren = (segmentSize >>> 3);
		for (long n = segment; true; ) {
		    n = (n-1) / nchildren;
		    ++depth;
		    if (n <= 0) {
			break;
		    }
		}
		index = Blob.LAST_DIRECT_SLOT + depth;
		indexes = new int[depth+1];
		long n = segment-1;
		for (int level = 1; level <= depth; level++) {
		    long nOverNchildren = n / nchildren;
		    indexes[level] = (int) (n - nOverNchildren * nchildren);
		    n = nOverNchildren - 1;
		}
	    }
	    indexes[0] = index;
	    pages = new PageHandle[indexes.length];
	    long root = owner.getIdAt(index);
	    // An empty slot or child id leaves pages[0] null, which is read as the inline tail.
	    if (root == 0) {
		return;
	    }
	    pages[indexes.length-1] = owner.getSession().getPage(root);
	    for (int i = indexes.length-1; i > 0; i--) {
		byte[] data = pages[i].readData();
		long id = PageHandle.readLong(data, 29 + (indexes[i]<<3));
		if (id == 0) {
		    return;
		}
		pages[i-1] = owner.getSession().getPage(id);
	    }
	}
	private void descend(final int index) {
	    for (int i = index; i > 0; i--) {
		byte[] data = pages[i].readData();
		long id = PageHandle.readLong(data, 29);
		pages[i-1] = owner.getSession().getPage(id);
		indexes[i] = 0;
	    }
	}
	/**
	 * Bumps the lowest level that still has an unused child and descends from there. When all
	 * levels are used, it moves to the next slot and grows the arrays for a deeper tree; an empty
	 * slot clears pages for the inline tail.
	 */
	private void advance() {
	    for (int k = 1; k < pages.length; k++) {
		byte[] data = pages[k].readData();
		int start = 29 + (++indexes[k]<<3);
		int end = 29 + PageHandle.readShort(data, 27);
		if (start < end) {
		    long id = PageHandle.readLong(data, start);
		    pages[k-1] = owner.getSession().getPage(id);
		    descend(k-1);
		    return;
		}
	    }
	    int index = ++indexes[0];
	    long id = owner.getIdAt(index);
	    if (id == 0) {
		Arrays.fill(pages, null);
	    } else {
		int depth = Blob.subtreeDepth(index);
		if (depth >= pages.length) {
		    pages = new PageHandle[depth+1];
		    indexes = new int[depth+1];
		    indexes[0] = index;
		}
		pages[depth] = owner.getSession().getPage(id);
		descend(depth);
	    }
	}
	private void release() {
	    this.pages = null;
	    this.indexes = null;
	}
	public int read() {
	    byte[] buffer = new byte[1];
	    if (read(buffer, 0, buffer.length) == -1) {
		return -1;
	    }
	    return PageHandle.readUnsignedByte(buffer, 0);
	}

	/**
	 * Seeks lazily when the cursor was dropped. A request ending exactly at a segment end advances
	 * and leaves offset 0, while one ending inside a segment moves offset by the bytes taken from
	 * it.
	 */
	public int read(byte[] buffer, int start, int extent) {
	    if (extent <= 0) {
		return 0;
	    }
	    long left = length - position;
	    if (left <= 0) {
		return -1;
	    }
	    if (extent > left) {
		extent = (int) left;
	    }
	    if (pages == null) {
		seek();
	    }
	    int toBeRead = extent;
	    do {
		PageHandle page = pages[0];
		if (page == null) {
		    owner.readBytes(offset, buffer, start, toBeRead);
		    break;
		}
		int segLeft = (segmentSize - offset);
		int segOff = 29 + offset;
		byte[] data = page.readData();
		if (toBeRead < segLeft) {
		    System.arraycopy(data, segOff, buffer, start, toBeRead);
		    break;
		}
		System.arraycopy(data, segOff, buffer, start, segLeft);
		advance();
		offset = 0;
		start += segLeft;
		toBeRead -= segLeft;
	    } while (toBeRead != 0);
	    offset += toBeRead;
	    position += extent;
	    return extent;
	}

	public void copyTo(OutputStream out) throws IOException {
	    seek();
	    for (long toBeRead = length; toBeRead != 0; ) {
		PageHandle page = pages[0];		
		int toCopy = segmentSize;
		if (toBeRead < toCopy) {
		    toCopy = (int) toBeRead;
		}
		if (page == null) {
		    byte[] buf = new byte[toCopy];
		    owner.readBytes(0, buf, 0, toCopy);
		    out.write(buf, 0, toCopy);
		} else {
		    byte[] data = page.readData();
		    out.write(data, 29, toCopy);
		    advance();
		}
		toBeRead -= toCopy;
	    }
	}
    
    
	/**
	 * Keeps the cursor when the skip ends inside the current segment. Otherwise it drops the
	 * cursor, so the next read seeks from the new position and recomputes offset.
	 */
	public long skip(long n) {
	    if (n <= 0) {
		return 0;
	    }
	    long left = (length - position);
	    if (n > left) {
		n = left;
	    }
	    position += n;
	    int segLeft = (segmentSize - offset);
	    if (n < segLeft) {
		offset += n;
	    } else {
		release();
	    }
	    return n;
	}

	public int available() {
	    long available = length-position;
	    return available <= Integer.MAX_VALUE ? (int) available : Integer.MAX_VALUE;
	}

	public void mark(int readlimit) {
	    this.mark = this.position;
	}

	public void reset() {
	    if (this.position != this.mark) {
		this.position = this.mark;
		release();
	    }
	}

	public boolean markSupported() {
	    return true;
	}
    }

    /** The number of bytes in the blob: the value that GrowableArray stores. */
    public long getLength() {
	return getValue();
    }

    /** Makes room for the given number of slot trees (see ensureCapacity). */
    private void setOptions(int capacity) {
	ensureCapacity(capacity);
    }

    // The blob node reaches the content under these names too.

    public OutputStream openOutputStream() {
	return getOutputStream();
    }

    public InputStream openInputStream() {
	return getInputStream();
    }

    public long getSize() {
	return getLength();
    }
}
