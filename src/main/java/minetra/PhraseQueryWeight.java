/*
 * Scores a phrase of terms: sumOfSquaredWeights sums each term's idf times boost into the weight,
 * normalize scales it, and scorer picks a scorer by term count and slop. Returns a null scorer
 * when there are no terms or any term is missing from the reader.
 */
package minetra;

import java.io.IOException;
import java.util.Vector;

public final class PhraseQueryWeight extends WeightedQuery {
    private Vector<String> terms = new Vector<String>();

    private float queryWeight = 0.0F;

    private float weight = 0.0F;

    private int slop = 0;

    public final void setSlop(int s) {
        this.slop = s;
    }

    public final void addTerm(String term) {
        this.terms.addElement(term);
    }

    /**
     * Example: idf values 1.5 and 2.0 with boost 1 give queryWeight 3.5, weight 3.5 and return
     * 12.25.
     */
    public final float sumOfSquaredWeights(TermStatistics searcher) throws IOException {
        this.queryWeight = 0.0F;
        for (int i = 0; i < this.terms.size(); i++) {
            this.queryWeight += Similarity.idf(this.terms.elementAt(i), searcher);
        }
        this.weight = (this.queryWeight * this.boost);
        return this.weight * this.weight;
    }

    /**
     * Must follow sumOfSquaredWeights; continuing the example, queryNorm 0.2 gives 3.5 × 0.2 =
     * 0.7, then × 3.5 = 2.45.
     */
    public final void normalize(float queryNorm) {
        this.weight *= queryNorm;

        this.weight *= this.queryWeight;
    }

    /**
     * A single term uses a TermScorer over its documents; several terms need positions for every
     * term.
     */
    public final ValueSource scorer(IndexReader reader) throws IOException {
        if (this.terms.size() == 0)
            return null;
        if (this.terms.size() == 1) {
            String term = (String) this.terms.elementAt(0);
            TermDocs docs = reader.openTermDocs(term);
            if (docs == null) {
                return null;
            }
            return new TermScorer(docs, this.weight);
        }
        TermPositions[] tps = new TermPositions[this.terms.size()];
        for (int i = 0; i < this.terms.size(); i++) {
            TermPositions p = reader.openTermPositions((String) this.terms.elementAt(i));
            if (p == null)
                return null;
            tps[i] = p;
        }
        // Slop 0 selects ConjunctionScorer; any other slop goes to FrequencyCalculator.
        if (this.slop == 0) {
            return new ConjunctionScorer(tps, this.weight);
        }
        return new FrequencyCalculator(tps, this.slop, this.weight);
    }

    public String[] getTerms() {
        return (String[]) this.terms.toArray(new String[0]);
    }
}
