package minetra;

/**
 * A cursor over the nodes that hold one term: seekTerm positions it, nextTermNode advances, and
 * the getters give node id, frequency and norm.
 */
public interface TermDocs {
	public void seekTerm(String value);

	public long getTermNodeId();

	public int getTermFrequency();

	public byte getTermNorm();

	public boolean nextTermNode();
}
