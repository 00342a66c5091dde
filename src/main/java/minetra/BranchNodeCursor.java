/*
 * A linked list of branches whose head pointer lives in a LinkRef, so reading and changing the
 * head go through that stored reference. New branches are wrapped in a BranchNode from the store's
 * document and pushed at the head.
 */
package minetra;

public final class BranchNodeCursor extends LinkedNodeList {

    private final LinkRef store;

    public BranchNodeCursor(LinkRef start) {
        store = start;
    }

    public void addBranch(Branch b) {
    	BranchNode blnode = BranchNode.create(store.getDocument(), b);
    	pushHead(blnode);
    }

    public Cursor<Branch> head() {
        return store.getRef();
    }

    public void setHead(Cursor node) {
        store.setRef((BranchNode) node);
    }

    public void removeBranch(Branch o) {
        // discard runs only when removeElement reports that the node was in the list.
        if (removeElement(o)) {
            o.discard();
        }
    }

    public void removeValue(PageNode value) {
        // The value must be a Branch, or the cast throws ClassCastException.
        removeBranch((Branch) value);
    }

}
