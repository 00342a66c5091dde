/*
 * Heap of RecordCursor objects ordered by current, with the smaller offset first when current
 * values are equal.
 */
package minetra;

/** Priority queue for RecordCursor */
public final class PairQueue extends BinaryHeap {
    public PairQueue(int size) {
	initialize(size);
    }
    
    public final boolean lessThan(Object a, Object b) {
	RecordCursor pa = (RecordCursor)a;
	RecordCursor pb = (RecordCursor)b;
    
	if (pa.current == pb.current) return pa.offset < pb.offset;
	else return pa.current < pb.current;
    }
}
