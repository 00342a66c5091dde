/*
 * Binary heap of scorer cursors whose lessThan compares their current document numbers.
 */
package minetra;

public final class ScorerCursorHeap extends BinaryHeap {
	public ScorerCursorHeap(int size) {
		initialize(size);
	}

	public final boolean lessThan(Object o1, Object o2) {
		ScorerCursor ss1 = (ScorerCursor) o1;
		ScorerCursor ss2 = (ScorerCursor) o2;
		return (ss1.doc < ss2.doc);
	}
}
