package minetra;

import java.io.IOException;

import org.apache.lucene.search.DefaultSimilarity;

/**
 * The scoring factors of the full-text queries: term frequency, inverse document frequency,
 * coordination and the one-byte norms, as Lucene's default similarity computes them.
 */
public final class Similarity {

  private static final org.apache.lucene.search.Similarity DEFAULT = new DefaultSimilarity();

  private Similarity() {
  }

  /** The share of the scoring clauses that matched a node. */
  public static float coord(int overlap, int maxOverlap) {
    return DEFAULT.coord(overlap, maxOverlap);
  }

  /**
   * The inverse document frequency of a term: the searcher's nodeFrequency gives the number of nodes
   * that hold the term and totalNodeCount the number of nodes in all.
   */
  public static float idf(String term, TermStatistics searcher) throws IOException {
    return DEFAULT.idf(searcher.nodeFrequency(term), searcher.totalNodeCount());
  }

  /** The factor for a term that occurs freq times in a node. */
  public static float tf(float freq) {
    return DEFAULT.tf(freq);
  }

  /** The norm stored in one byte, decoded. */
  public static float decodeNorm(byte norm) {
    return org.apache.lucene.search.Similarity.decodeNorm(norm);
  }

  /** The norm of a text of the given number of terms, encoded in one byte. */
  public static byte encodeNorm(int numTerms) {
    return org.apache.lucene.search.Similarity.encodeNorm(DEFAULT.lengthNorm(null, numTerms));
  }
}
