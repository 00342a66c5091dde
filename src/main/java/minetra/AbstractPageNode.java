package minetra;

import java.io.IOException;

/**
 * Record of a node in a version space's list of versions: a flag byte, then the object id of the
 * next node and the object id of the version, each as eight bytes, 0 standing for null. The
 * fields have a fixed width, so the record never grows or moves.
 */
public abstract class AbstractPageNode extends Cursor<LibraryVersion> {

    private static final int NEXT = 1;

    private static final int VERSION = 9;

    private static final int LENGTH = 17;

    public AbstractPageNode(PageHandle page, int slot) {
        super(page, slot);
    }

    public static VersionedNodeRef forPageSlot(PageHandle page, int slot) {
        return new VersionedNodeRef(page, slot);
    }

    /**
     * A new node with no next node and no version, stored with the document.
     */
    public static VersionedNodeRef create(AbstractLibraryNode doc) {
        AbstractSession session = doc.getSession();
        long ps = allocate(session, doc.getPageId(), LENGTH);
        PageHandle page = loadPage(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForUpdate();
        int start = readSlotStart(data, slot);
        data[start] = 0x3f;
        PageHandle.writeLong(data, start + NEXT, 0L);
        PageHandle.writeLong(data, start + VERSION, 0L);
        return new VersionedNodeRef(page, slot);
    }

    /** The value of this node: its version. */
    public abstract LibraryVersion getLibraryVersion();

    private long readField(int field) {
        byte[] data = getReadBytes();
        return PageHandle.readLong(data, readSlotStart(data, getSlot()) + field);
    }

    private void writeField(int field, PageNode value) {
        byte[] data = getWriteBytes();
        PageHandle.writeLong(data, readSlotStart(data, getSlot()) + field,
                value == null ? 0L : value.getObjectId());
    }

    public VersionedNodeRef getCursor() {
        long id = readField(NEXT);
        return id == 0L ? null : new VersionedNodeRef(pageAt(id), slotOf(id));
    }

    public void setSuccessor(VersionedNodeRef next) {
        writeField(NEXT, next);
    }

    public LibraryVersion getVersion() {
        long id = readField(VERSION);
        return id == 0L ? null : new LibraryVersion(pageAt(id), slotOf(id));
    }

    public void setVersion(LibraryVersion version) {
        writeField(VERSION, version);
    }

    public void writeContent(BinaryWriter serializer) throws IOException {
        serializer.writeValue(getVersion());
    }
}
