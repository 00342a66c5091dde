/*
 * Implements a DOM traversal NodeIterator over the subtree under root, using FilteredTraversal's
 * visibility test and its next/previous stepping helpers. The cursor is currentNode plus the
 * atCurrent flag: true means the iterator sits just after currentNode, false means just before it.
 * nextNode and previousNode first cross currentNode, returning it if visible, and only then step
 * to another node. Each live iterator is registered in a per-session list, and notifyNodeRemoved
 * walks that list so each iterator can move its cursor off a removed subtree. detach unregisters
 * the iterator, after which every traversal call throws.
 */
package minetra;

import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public class DomNodeIterator extends FilteredTraversal implements NodeIterator {

    /**
     * Per-session list of live iterators to notify when a node is removed. Their nodes close
     * with the transaction's handles, so the list goes at the lock downgrade.
     */
    private static final SessionLocal<WeakRefList<DomNodeIterator>> iteratorsBySession = 
            new SessionLocal<WeakRefList<DomNodeIterator>>() {
                public void onLockDowngrade(AbstractSession session, boolean downgradeLocks) {
                    clearValue(session);
                }
            };
    /**
     * Starting before currentNode lets the first nextNode return root itself when root is visible.
     */
    private boolean atCurrent = false;
    private Node currentNode;
    private boolean detached;


    public DomNodeIterator(Node root, long whatToShow, NodeFilter af, boolean ee) {
        super(root, whatToShow, af, ee);
        currentNode = root;
        // A null root leaves the iterator detached from the start, so it never registers and every
        // nextNode or previousNode call throws.
        detached = root == null;
        registerWithSession();
    }

    public int getWhatToShow() {
        return super.getWhatToShow();
    }

    public NodeFilter getFilter() {
        return super.getFilter();
    }

    public boolean getExpandEntityReferences() {
        return super.getExpandEntityReferences();
    }

    public Node getRoot() {
        return super.getRoot();
    }

    public boolean isSkippable(Node n) {
        return isEntityRefSkipped(n);
    }

    public Node nextNode() throws MinetraDomException {
        // Any call after detach, or on an iterator built with a null root, fails with a
        // MinetraDomException.
        if(detached) throw new MinetraDomException((short)11);
        if(!atCurrent) {
            atCurrent = true;
            if(isVisible(currentNode)) return currentNode;
        }
        Node n = nextAccepted(currentNode);
        // currentNode only moves on success, so at the end of the traversal the cursor stays on
        // the last node and a later previousNode can walk back.
        if(n != null) currentNode = n;
        return n;
    }

    public Node previousNode() throws MinetraDomException {
        if(detached) throw new MinetraDomException((short)11);
        if(atCurrent) {
            atCurrent = false;
            if(isVisible(currentNode)) return currentNode;
        }
        Node n = previousAccepted(currentNode);
        if(n != null) currentNode = n;
        return n;
    }

    /**
     * If the cursor was after the removed node, it moves to previousOrParent of that node.
     * Otherwise it moves to the next sibling or ancestor's sibling past the removed subtree. When
     * no such node exists, it flips atCurrent and recurses once, falling back to the preceding
     * node.
     */
    private void adjustAfterRemoval(Node n) throws MinetraDomException {
        Node next = n;
        if(atCurrent) currentNode = previousOrParent(next); else {
            next = nextSiblingOrAncestor(next);
            if(next == null) {
                atCurrent = true;
                adjustAfterRemoval(n);
            } else {
                currentNode = next;
            }
        }
    }

    public void detach() {
        if(!detached) {
            detached = true;
            // root must be a DomNode here, as its session locates the list to leave.
            removeIterator(((DomNode)root).getSession(), this);
        }
    }

    private void registerWithSession() {
        if(!detached) addIterator(((DomNode)root).getSession(), this);
    }

    public void onNodeRemoved(DomNode n) {
        // Walks up from currentNode and stops at root, so removing root or any node outside the
        // chain from currentNode to root leaves the cursor untouched.
        for(Node p = currentNode; p != null; p = ((DomNode)p).parentNode()) {
            if(p.equals(root)) return;
            if(p.equals(n)) {
                adjustAfterRemoval(p);
                return;
            }
        }
    }

    private static void addIterator(AbstractSession s, DomNodeIterator it) {
        WeakRefList<DomNodeIterator> l = (WeakRefList<DomNodeIterator>)iteratorsBySession.getValue(s);
        // The list is created the first time an iterator registers in a session.
        if(l == null) {
            l = new WeakRefList<DomNodeIterator>();
            iteratorsBySession.setValue(s, l);
        }
        l.add(it);
    }

    private static void removeIterator(AbstractSession s, DomNodeIterator it) {
        WeakRefList<DomNodeIterator> l = (WeakRefList<DomNodeIterator>)iteratorsBySession.getValue(s);
        if(l != null) l.remove(it);
    }

    public static void notifyNodeRemoved(AbstractSession s, DomNode n) {
        WeakRefList<DomNodeIterator> l = (WeakRefList<DomNodeIterator>)iteratorsBySession.getValue(s);
        if(l != null && !l.isEmpty()) {
            for(Iterator<DomNodeIterator> it1 = l.iterator(); it1.hasNext();) {
                DomNodeIterator it = (DomNodeIterator)it1.next();
                // Entries can come back null and are skipped.
                if(it != null) it.onNodeRemoved(n);
            }

        }
    }
}
