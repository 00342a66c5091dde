package minetra;

import java.io.IOException;

/**
 * The node frequency of a term and the total node count, for idf; both may throw IOException.
 */
public abstract class TermStatistics {

	public abstract int nodeFrequency(String name) throws IOException;
	
	public abstract int totalNodeCount() throws IOException;
}
