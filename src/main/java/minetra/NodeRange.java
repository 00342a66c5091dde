package minetra;

/**
 * Mutable pair of path step nodes bounding a range; either end may be reassigned.
 */
public final class NodeRange {

	/**
	 * first node of the range
	 */
	public PathStepNode first;
	/**
	 * last node of the range
	 */
	public PathStepNode last;
	
	public NodeRange(PathStepNode first, PathStepNode last) {
		this.first = first;
		this.last = last;
	}
}
