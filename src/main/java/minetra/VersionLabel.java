package minetra;

/**
 * A version label: a string stored in its own slot, kept in the label list of a version (see
 * VersionLabelList). PersistentString holds its record layout.
 */
public final class VersionLabel extends PersistentString {

    public VersionLabel(PageHandle page, int slot) {
        super(page, slot);
    }

    public static VersionLabel ofPage(PageHandle page, int slot) {
        return new VersionLabel(page, slot);
    }

    public static VersionLabel ofTyped(PageHandle page, int slot, int type) {
        return new VersionLabel(page, slot);
    }

    /**
     * Store a new label for the library child.
     */
    public static VersionLabel createLabel(AbstractLibraryNode owner, String label) {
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
    public VersionLabel attachTo(AbstractLibraryNode owner) {
        return createLabel(owner, getLabelText());
    }
}
