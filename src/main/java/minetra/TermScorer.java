/*
 * Turns a term's postings into scored hits, one per call, until the postings run out and nextHit
 * returns null.
 */
package minetra;

import java.io.IOException;

public final class TermScorer extends ValueSource {
  private TermDocs termDocs;
  private float weight;

  /**
   * Holds tf(i) * weight for frequencies 0 to 31; higher frequencies are computed on each hit.
   */
  private float[] scoreCache = new float[32];

  public TermScorer(TermDocs termDocs, float weight) throws IOException {
    this.termDocs = termDocs;
    this.weight = weight;
    
    for (int i = 0; i < 32; i++) {
      scoreCache[i] = Similarity.tf(i) * weight;
    }
  }
  
  public final NumericPair nextHit() throws IOException {
    NumericPair result = null;

    if (termDocs.nextTermNode()) {
      int freq = termDocs.getTermFrequency();
      long nodeId = termDocs.getTermNodeId();
      float score = freq < 32 ? scoreCache[freq] : (Similarity.tf(freq) * weight); 
      // The cached or computed score is scaled by the node's decoded norm.
      score *= Similarity.decodeNorm(termDocs.getTermNorm());
      result = new NumericPair(nodeId,score);
    }

    return result;
  }

}
