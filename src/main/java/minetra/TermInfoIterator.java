package minetra;

/**
 * advance must be called before the node id, frequency or positions are read. canAdvance tells
 * whether advance may be called.
 */
public interface TermInfoIterator {

	boolean canAdvance();

	void advance();

	long getNodeId();

	int getFrequency();

	byte getTypeCode();

	int nextPosition();

	int getSize();

}
