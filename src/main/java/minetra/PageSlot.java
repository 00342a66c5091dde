/*
 * Couples a page handle with a slot index, passing both to SlotValue2.
 */
package minetra;

public final class PageSlot extends SlotValue2 {

    public PageSlot(PageHandle page, int slotIndex) {
        super(page, slotIndex);
    }

}
