/*
 * Each next() call advances the wrapped iterator, the first through firstMatch and later ones
 * through nextNode, while hasNext and size both ask lastPosition. Any XPathException is turned
 * into false, null or 0 instead of being thrown.
 */
package minetra;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.dom.interfaces.MinetraLocationIf;

/**
 * Forward-only adapter from a NodeIteratorBase to the location iterator interface. Going backwards is
 * never supported.
 */
public class NodeSetIterator implements MinetraLocationIteratorIf {
    public NodeIteratorBase nodeSet;
    public boolean atFirst;

    public NodeSetIterator(NodeIteratorBase set) {
        this.nodeSet = set;
        this.atFirst = true;
    }

    public boolean hasPrevious() {
        return false;
    }

    public boolean hasNext() {
        try {
            // Relies on getCount counting the matches returned so far. Example: after two of three
            // nodes, 2 < 3 is true, so one node remains.
            return this.nodeSet.getCount() < this.nodeSet.lastPosition();
        } catch (XPathException e) {
            return false;
        }
    }

    public MinetraLocationIf previous() {
        return null;
    }

    public MinetraLocationIf next() {
        try {
            if (this.atFirst) {
                this.atFirst = false;
                return this.nodeSet.firstMatch();
            } else {
                return this.nodeSet.nextNode();
            }
        } catch (XPathException e) {
            return null;
        }
    }

    public int size() {
        try {
            return this.nodeSet.lastPosition();
        } catch (XPathException e) {
            return 0;
        }
    }
}
