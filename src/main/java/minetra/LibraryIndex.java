package minetra;

/** Index whose keys are derived from nodes by a subclass.
 */
public abstract class LibraryIndex extends IndexBase {

    /** Callback routine for deriving the key for a node. */
    public abstract Object keyOf(DomNode node);

    public LibraryIndex(PageHandle parentPageHandle, int parentIndex) {
        super(parentPageHandle, parentIndex);
    }

    public int getValueType() {
        return 0;
    }

    /** Get a general description of this type of index.
     */
    public String toString() {
        return "Library index";
    }

    /** Adds the node under its key; nodes without a key are skipped.
     */
    public void indexNode(PairCallback pair, DomNode node) {
        // keyOf runs once per node; a null key keeps that node out of the index entirely.
        Object key = keyOf(node);
        if (key != null) {
            pair.accept(key, node);
        }
    }
}
