package minetra;

import java.io.IOException;

/**
 * An entry of a name table (NameTable): a name and its numeric code, chained to the next entry
 * of the same hash bucket. NameTableEntryRecord holds its record layout.
 */
public final class NameTableEntry extends NameTableEntryRecord {

    public NameTableEntry(PageHandle page, int slot) {
        super(page, slot);
    }

    public static NameTableEntry at(PageHandle page, int slot) {
        return new NameTableEntry(page, slot);
    }

    public static NameTableEntry create(PageHandle page, int slot, int type) {
        return new NameTableEntry(page, slot);
    }

    /**
     * Store a new entry for the name under the code in the name table.
     */
    public static NameTableEntry create(NameTable owner, int code, String name) {
        return allocate(owner, code, name);
    }

    public String getName() {
        return getValue();
    }

    public int getCode() {
        return getStoredCode();
    }

    public NameTableEntry getNext() {
        return getNextSibling();
    }

    public void setNext(NameTableEntry next) {
        setNextSibling(next);
    }

    public NameTableEntry readInstance(BinaryInput deserializer) throws IOException {
        return deserializeNameTableEntry(deserializer);
    }
}
