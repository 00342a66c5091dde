package minetra;

import java.io.IOException;

// Weight of a query for a single term.
public final class TermQueryWeight extends WeightedQuery {

	private String term;

	private float idf = 0.0f;

	private float weight = 0.0f;

	public TermQueryWeight(String term)
	{
		this.term = term;
	}

	/**
	 * Must run before normalize, since it sets idf and the unnormalized weight idf * boost. It
	 * returns the square of that weight.
	 */
	public final float sumOfSquaredWeights(TermStatistics searcher) throws IOException {
		idf = Similarity.idf( term, searcher); // compute idf
		weight = idf * boost; // compute query weight
		return weight * weight;
	}

	/**
	 * The final weight is idf * boost * norm * idf; idf 2, boost 1 and norm 0.5 give 2.
	 */
	public final void normalize(float norm) {
		weight *= norm; // normalize query weight
		weight *= idf; // incorporate idf for document
	}

	/**
	 * Returns null when the term has no postings.
	 */
	public ValueSource scorer(IndexReader reader) throws IOException {
		TermDocs termDocs = reader.openTermDocs(term);
		if (termDocs == null) {
			return null;
		}
		return new TermScorer(termDocs, weight);
	}

	public String getTerm() {
		return term;
	}
}
