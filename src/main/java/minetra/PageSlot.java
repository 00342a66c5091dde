package minetra;

/**
 * A slot named by its page handle and an index within that page; it adds nothing to PageSlotRecord.
 */
public final class PageSlot extends PageSlotRecord {

    public PageSlot(PageHandle page, int slotIndex) {
        super(page, slotIndex);
    }

}
