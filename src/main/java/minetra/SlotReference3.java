package minetra;

import java.io.IOException;

/**
 * An entry of a name table (NameTable): a name and its numeric code, chained to the next entry
 * of the same hash bucket. StoredNode5 holds its record layout.
 */
public final class SlotReference3 extends StoredNode5 {

    public SlotReference3(PageHandle page, int slot) {
        super(page, slot);
    }

    public static SlotReference3 at(PageHandle page, int slot) {
        return new SlotReference3(page, slot);
    }

    public static SlotReference3 create(PageHandle page, int slot, int type) {
        return new SlotReference3(page, slot);
    }

    /**
     * Store a new entry for the name under the code in the name table.
     */
    public static SlotReference3 create(NameTable owner, int code, String name) {
        return allocate(owner, code, name);
    }

    public String getName() {
        return checkWritable();
    }

    public int getCode() {
        return getAuthorityBits();
    }

    public SlotReference3 getNext() {
        return isRoot();
    }

    public void setNext(SlotReference3 next) {
        setNextSibling(next);
    }

    public SlotReference3 readInstance(BinaryInput deserializer) throws IOException {
        return deserialize28(deserializer);
    }
}
