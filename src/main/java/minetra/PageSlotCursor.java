package minetra;

/**
 * A version label: a string stored in its own slot, kept in the label list of a version (see
 * VersionLabelList). PersistentString holds its record layout.
 */
public final class PageSlotCursor extends PersistentString {

    public PageSlotCursor(PageHandle page, int slot) {
        super(page, slot);
    }

    public static PageSlotCursor ofPage(PageHandle page, int slot) {
        return new PageSlotCursor(page, slot);
    }

    public static PageSlotCursor ofTyped(PageHandle page, int slot, int type) {
        return new PageSlotCursor(page, slot);
    }

    /**
     * Store a new label for the library child.
     */
    public static PageSlotCursor createLabel(AbstractLibraryNode owner, String label) {
        return create(owner, label);
    }

    public String getLabelText() {
        return getStringValue();
    }

    public String toString() {
        return getStringValue();
    }

    /**
     * A copy of this label stored with the given library child.
     */
    public PageSlotCursor attachTo(AbstractLibraryNode owner) {
        return createLabel(owner, getLabelText());
    }
}
