package minetra;

import java.io.IOException;
import java.io.Serializable;

/**
 * Base class for weighted queries. Provides common functionality for
 * boolean queries, term queries, etc.
 *
 * <p>Subtypes must implement following methods:</p>
 * <ul>
 * <li><code>sumOfSquaredWeights(TermStatistics)</code></li>
 * <li><code>normalize(float)</code></li>
 * <li><code>scorer(IndexReader)</code></li>
 * </ul>
 * To create weight for some Query, use static method createWeight called on Query.
 *
 * To add optional reader action, override prepare(IndexReader) method.
 */
public abstract class WeightedQuery implements Serializable {
    public float boost = 1.0f;

    public abstract float sumOfSquaredWeights(TermStatistics searcher) throws IOException;
    public abstract void normalize(float norm);
    public abstract ValueSource scorer(IndexReader reader) throws IOException;
    public void prepare(IndexReader reader) { }

    public static ValueSource createWeight(WeightedQuery query, TermStatistics searcher, IndexReader reader) throws IOException {
        // prepare runs first, so any reader-dependent state exists before the weights are summed.
        query.prepare(reader);
        float sum = query.sumOfSquaredWeights(searcher);
        // The norm is the inverse square root of the summed squared weights: a sum of 4 gives 0.5.
        // A sum of 0 gives infinity.
        float norm = 1 / (float)Math.sqrt(sum);
        query.normalize(norm);
        return query.scorer(reader);
    }

    public void setBoost(float boost) {
        this.boost = boost;
    }
}
