package minetra;

/**
 * As a node of a library, a SlotReference points to an Branch object.
 */

public final class BranchNode extends SlotReference {

	public BranchNode(PageHandle page, int slot){
        super(page, slot);
    }

	/**
	 * Creates a new node in doc's storage and stores branch as its value.
	 */
	public static BranchNode create(AbstractLibraryNode doc, Branch branch) {
		BranchNode res = createNew(doc);
        res.setValue(branch);
        return res;
    }

    public Cursor<Branch> getSuccessor() {
        return getReference();
    }

    /**
     * Accepts only another BranchNode. Any other Cursor fails the cast with ClassCastException.
     */
    public void setSuccessor(Cursor node) {
        setReference((BranchNode) node);
    }

    public Branch getListValue() {
        return getValue();
    }

    public PageNode getTarget() {
        return getListValue();
    }
    
}
