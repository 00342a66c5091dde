package minetra;

import com.minetra.error.MinetraException;

/**
 * The nodes in the balanced tree.
 *
 * Siblings form a doubly linked list and share a parent node, which counts
 * how many nodes refer to it and is deleted when that count drops to zero.
 */
public class BalancedTreeNode extends BalancedTreeNodeRecord {
    public BalancedTreeNode(PageHandle page, int address) {
        super(page, address);
    }

    /**
     * Replaces this.parent with another, keeping the reference counts of
     * both parents up to date.
     */
    private void replaceWith(BalancedTreeNode o) {
        // The old parent is released before the new one is taken. A parent whose count reaches
        // zero deletes itself.
        BalancedTreeNode parent = getParent();
        if (parent != null) {
            parent.decrementCount();
        }
        setParent(o);
        if (o != null) {
            o.incrementCount();
        }
    }

    /**
     * Insert this node in the tree, immediately after prev, or immediately before
     * next if prev is null. When prev is given, next is taken from prev.
     */
    public void insertBetween(BalancedTreeNode prev, BalancedTreeNode next) {
        BalancedTreeNode parent;
        if (prev == null) {
            // With both neighbours null, nothing is linked and this node stays detached.
            if (next == null) return;
            parent = next.getParent();
            if (parent == null) {
                // A lone neighbour gets a fresh parent, so the inserted node and the neighbour
                // share it.
                parent = allocate(getOwnerLibraryNode());
                next.replaceWith(parent);
            }
            prev = next.getPrevious();
            if (prev != null) {
                prev.setNext(this);
            }
        } else {
            parent = prev.getParent();
            if (parent == null) {
                parent = allocate(getOwnerLibraryNode());
                prev.replaceWith(parent);
            }
            next = prev.getNext();
            prev.setNext(this);
        }
        if (next != null) {
            next.setPrevious(this);
        }
        replaceWith(parent);

        setPrevious(prev);
        setNext(next);
        // A parent keeps at most three children. The fourth triggers a split: A B C D leaves A B
        // here and moves C D under a new parent.
        if (parent.getCount() < 4) return;

        // too many nodes under this parent, rebalance!
        // find the first sibling, then split off the third and fourth to a new parent
        BalancedTreeNode first;
        BalancedTreeNode last;
        for (first = this; (last = first.getPrevious()) != null; first = last) {
        }
        BalancedTreeNode prev1 = first.getNext();
        BalancedTreeNode prev2 = prev1.getNext();
        BalancedTreeNode prev3 = prev2.getNext();
        // Cutting the sibling list here keeps each parent's children in their own list.
        prev1.setNext(null);
        prev2.setPrevious(null);

        BalancedTreeNode newParent = allocate(getOwnerLibraryNode());
        prev2.replaceWith(newParent);
        prev3.replaceWith(newParent);

        // Inserting the new parent beside the old one can split the level above in turn.
        newParent.insertBetween(parent, null);
    }

    /**
     * Unlinks this node from its siblings and its parent.
     */
    public void unlink() {
        BalancedTreeNode previous, next;
        if ((previous = getPrevious()) != null) {
            previous.setNext(next = getNext());
        } else {
            next = getNext();
        }
        if (next != null) {
            next.setPrevious(previous);
        }
        replaceWith(null);
        setPrevious(null);
        setNext(null);
    }

    private void incrementCount() {
        setCount(getCount() + 1);
    }

    private void decrementCount() {
        int count = getCount() - 1;
        setCount(count);
        if (count == 0) {
            // Deleting the parent unlinks it from its own level, which can cascade upward.
            delete();
        }
    }

    /**
     * Compares the order of two nodes by walking up until both have the same parent.
     *
     * @param r1 first node
     * @param r2 second node
     * @return 0 if both are the same node, -1 if r1 comes right before r2, 1 otherwise
     */
    public static int compareDocumentOrder(final BalancedTreeNode r1, final BalancedTreeNode r2) {
	if (r1 == r2) return 0;

        BalancedTreeNode d1 = r1;
        BalancedTreeNode d2 = r2;
        while (true) {
            BalancedTreeNode p1 = d1.getParent();
            BalancedTreeNode p2 = d2.getParent();
            // With at most three siblings, the checks below decide every pair. The only
            // non-adjacent pair is first and third, and the third has no next.
            if (p1 == null? p2 == null: p1.equals(p2)) {
                BalancedTreeNode n = d1.getNext();
                if (n == null) return 1;
                if (n.equals(d2)) return -1;
                n = d2.getNext();
                if (n == null) return -1;
                if (n.equals(d1)) return 1;
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Corrupt library tree structure");
            }
            d1 = p1;
            d2 = p2;
        }
    }

    public void delete() {
        // Unlinked first so that the neighbours and the parent count stay consistent.
        unlink();
        super.delete();
    }
}
