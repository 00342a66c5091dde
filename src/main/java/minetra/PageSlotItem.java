/*
 * Abstract indexed entry at a page slot; subclasses supply updater and loader handlers, and its
 * value type is 1 unless overridden.
 */
package minetra;

public abstract class PageSlotItem extends IndexBase
{
    public abstract AbstractNodeHandler createUpdater(boolean modify);
    public abstract AbstractNodeHandler createLoader();

    public PageSlotItem(PageHandle page, int slot) {
        super(page, slot);
    }

    public int getValueType() {
        return 1;
    }
}
