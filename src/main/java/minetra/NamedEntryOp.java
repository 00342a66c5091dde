package minetra;

import java.util.Iterator;

/**
 * abstract base class for name-value (metadata) indexes
 */
public abstract class NamedEntryOp extends IndexBase {
    /**
     * basic constructor
     */
    public NamedEntryOp(PageHandle page, int slot) {
        super(page, slot);
    }

    public int getValueType() {
        return 5;
    }

    /**
     * only add if the entry is for me
     */
    public final void addIfKeyMatches(AttributeEntry entry, boolean add) {
        // A null key name accepts every entry. Otherwise only an exact, case-sensitive match
        // on the key passes.
        final String keyName = getKeyName();
        if (null == keyName || keyName.equals(entry.getKey())) addEntry(entry, add);
    }

    public abstract void addEntry(AttributeEntry entry, boolean add);

    /**
     * implementors should access the selected indexentry, adding to the current id set or else
     */
    public abstract void apply(PairCallback cursor, String id, AttributeEntry entry);

    /**
     * the value type mask (options & 0xff00)
     */
    public abstract int getTypeMask();

    /**
     * the metadata key this index covers, <tt>null</tt> if they must all be done.
     */
    public abstract String getKeyName();


    /**
     * return a adapter that does the work.
     */
    public <T extends TreeNode<T>> T getAdapter(NodeFactory<T> factory) {
        // The metadata spec is built first, from the type mask and key name, and passed as
        // the fifth argument of the wrapping node.
        final T mdSpec = factory.create(false, false, false, true, null, null, null, null, getTypeMask(), null, getKeyName());
        return factory.create(false, true, false, false, mdSpec, null, null, null, 0, null, null);
    }

    /**
     * get through all possible metadata entries
     */
    public ModificationBase createVisitor(final boolean add) {
        // The active index is captured when the visitor is created, so later changes do not affect
        // it. execute does nothing, and all work happens per document in applyTo.
        return new ModificationBase(add) {
            private String activeIndex = NamedEntryOp.this.getKeyName();

            public void execute() {
            }

            public void applyTo(AbstractLibraryNode document2) {
                final HashedStringMap md = document2.getMetadataMap();
                // Documents without metadata are skipped.
                if (null == md) return;
                if (null == activeIndex) {
                    // add all
                    Iterator itr = md.iterator();
                    while (itr.hasNext()) {
                        final AttributeEntry entry = (AttributeEntry) itr.next();
                        NamedEntryOp.this.addEntry(entry, addMode);
                    }
                } else {
                    // add activekey only
                    final AttributeEntry entry = md.getEntry(activeIndex);
                    if (null != entry) {
                        NamedEntryOp.this.addEntry(entry, addMode);
                    }
                }
            }
        };
    }

    /**
     * feeds the metadata entries to a cursor; execute resets the cursor
     */
    public ModificationBase createClosingVisitor() {
        // One cursor is created per visitor and shared by every document it visits. execute resets
        // it, and each entry is passed with its value as the id.
        return new ModificationBase(true) {
            private String activeIndex = NamedEntryOp.this.getKeyName();
            private PairCallback cursor = NamedEntryOp.this.newCursor();

            public void execute() {
                cursor.reset();
            }

            public void applyTo(AbstractLibraryNode document2) {
                final HashedStringMap md = document2.getMetadataMap();
                if (null == md) return;
                if (null == activeIndex) {
                    // add all
                    Iterator itr = md.iterator();
                    while (itr.hasNext()) {
                        final AttributeEntry entry = (AttributeEntry) itr.next();
                        NamedEntryOp.this.apply(cursor, (String) entry.getValue(), entry);
                    }
                } else {
                    // add activekey only
                    final AttributeEntry entry = md.getEntry(activeIndex);
                    if (null != entry) {
                        NamedEntryOp.this.apply(cursor, (String) entry.getValue(), entry);
                    }
                }
            }
        };
    }

}
