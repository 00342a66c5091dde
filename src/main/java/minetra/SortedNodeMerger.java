package minetra;

import java.util.Comparator;
import java.util.ListIterator;

/**
 * Utility class that can merge the results from a NodeIteratorBase into a sorted
 * list.
 *
 */
public class SortedNodeMerger {

    /**
     * puts a node into a ListIterator, scanning forward from the position of the
     * Iterator to keep the list sorted.
     */
    public static void insertSorted(MinetraNode newNode, ListIterator<MinetraNode> target, Comparator<MinetraNode> comparator) { 
        // Scans forward only, so the iterator must be at or before the insertion point. A node
        // that compares equal to an existing one is not added.
        insertForward(newNode, target, comparator, true);
    }
    
    
    
    /**
     * Puts the contents of the source NodeIteratorBase into the target ListIterator,
     * in document order.
     */
    public static void mergeSorted(NodeIteratorBase source, ListIterator<MinetraNode> target) throws XPathException { 
        DocumentOrderComparator comparator = DocumentOrderComparator.getInstance();
        MinetraNode sourcePointer = source.firstMatch();
        MinetraNode targetPointer = null;
        // Each source node is placed relative to the iterator's current position, backward or
        // forward. For a source already in document order the scans stay short. A result of 0
        // means the node is already present.
        while (sourcePointer != null) {
            int compareResult = comparator.compareLocations(sourcePointer, targetPointer);
            switch (compareResult) {
                case -1 :
                    // new node precedes. 
                    targetPointer = insertBackward(sourcePointer, target, comparator, true);
                    break;
                case 1 :
                    // new node must occur after the old node, so insert. 
                    targetPointer = insertForward(sourcePointer, target, comparator, true);
                    break;
                default :
                    // the node already occurs at this point, nothing to add
                    break;
            }            
            sourcePointer = source.nextNode();            
        }
    }

    /**
     * Both insert methods need a comparator that returns exactly -1, 0 or 1.
     */
    private static MinetraNode insertBackward(MinetraNode node, ListIterator<MinetraNode> target, Comparator<MinetraNode> comparator, boolean add) {
        boolean ready = false;
        MinetraNode targetNode = null;
        while (target.hasPrevious() && !ready) {
            targetNode = target.previous();

            int compareResult = comparator.compare(node, targetNode);
            switch (compareResult) {
                case -1 :
                    break; //or continue, but the previous will already happen
                case 0 :
                    return targetNode;
                case 1 :
                    // Step back over the preceding node so that add places the new node right
                    // after it. If the start of the list is reached, the node goes to the front.
                    target.next();
                    ready = true;
                    break;
            }
        }
        if (add) {
            // ListIterator.add puts the node before the cursor and leaves the cursor just after
            // it, so the next insert starts from here.
            target.add(node);
        }
        return node;        
    }

    private static MinetraNode insertForward(MinetraNode node, ListIterator<MinetraNode> target, Comparator<MinetraNode> comparator, boolean add) {        
        boolean ready = false;
        MinetraNode targetNode = null;
        while (target.hasNext() && !ready) {
            targetNode = target.next();
            
            int compareResult = comparator.compare(node, targetNode);
            switch (compareResult) {
                case 1 :
                    break; //or continue, but the next will already happen
                case 0 :
                    return targetNode;
                case -1 :
                    // Step back before the following node so that add places the new node in front
                    // of it. If the end is reached, the node is appended.
                    target.previous();
                    ready = true;
                    break;
            }            
        }
        if (add) {
            target.add(node);
        }
        return node;
    }
}
