package minetra;

/**
 * A node id at a text position.
 */
public final class PositionedNodeId extends TermPostings {
	
	/**
	 * Mutable; the text position itself is kept by TermPostings.
	 */
	public long nodeId;

	public PositionedNodeId(int position,long  nodeId) {
		super(position);
		this.nodeId = nodeId;
	}
}
