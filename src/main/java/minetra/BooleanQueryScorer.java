/*
 * Scores documents by merging clause cursors in a heap ordered by document. Scores of all cursors
 * on the same document are summed, and the document is kept only if every required bit and no
 * prohibited bit is set. The first nextHit call builds the coordination table and the heap, so
 * clauses added after it are not seen.
 */
package minetra;

import java.io.IOException;

/**
 * Scorer that combines the hits of several clause scorers, honouring
 * required and prohibited clauses.
 */
public final class BooleanQueryScorer extends ValueSource {

  private ScorerCursor clauses = null;
  private ScorerCursorHeap queue = null;
  private int clauseCount = 0;
  /**
   * Starts at 1 so the coordination table has one entry for each match count, from zero up to the
   * number of non-prohibited clauses.
   */
  private int scoringClauses = 1;
  private float[] coordFactors = null;
  private int requiredMask = 0;
  private int prohibitedMask = 0;
  private int nextBit = 1;

  /** Creates a scorer without clauses. */
  public BooleanQueryScorer() {}

  /** Adds a scorer; required and prohibited ones get a bit in the masks. */
  public final void addClause(ValueSource scorer,
                              boolean required,
                              boolean prohibited) {
    int mask = 0;
    if (required || prohibited) {
      // nextBit becomes 0 after 32 shifts, so a 33rd required or prohibited clause is refused.
      if (nextBit == 0)
        throw new IndexOutOfBoundsException("More than 32 required/prohibited clauses in query.");
      mask = nextBit;
      nextBit <<= 1;
    }

    if (!prohibited) {
      scoringClauses++;
    }

    if (prohibited)
      prohibitedMask |= mask;                     // update prohibited
    else if (required)
      requiredMask |= mask;                       // update required

    // Prepends the cursor. Optional clauses carry mask 0 and never affect the required or
    // prohibited tests.
    clauses = new ScorerCursor(scorer, required, prohibited, clauses, mask);
    clauseCount++;
  }

  private final void initCoordFactors() throws IOException {
    coordFactors = new float[scoringClauses];
    for (int i = 0; i < scoringClauses; i++) {
      // With two optional clauses, scoringClauses is 3 and the entries are coord(0,2), coord(1,2)
      // and coord(2,2).
      coordFactors[i] = Similarity.coord(i, scoringClauses - 1);
    }
  }

  private void buildQueue() throws IOException {
    queue = new ScorerCursorHeap(clauseCount);
    ScorerCursor c = clauses;
    while (c != null) {
      // Each cursor is moved to its first document before insertion so the heap can order it by
      // doc.
      c.advance();
      queue.insert(c);
      c = c.next;
    }
  }

  public final NumericPair nextHit() throws IOException {
  	long firstDocNo = -1;
  	float firstDocScore = 0;
    int firstDocBits = 0;
  	NumericPair result = null;
  	
    if (coordFactors == null)
      initCoordFactors();

    if (queue == null)
      buildQueue();

    if (clauses == null) return null;

    // Long.MAX_VALUE on top means every cursor is exhausted. A rejected document makes the loop go
    // on to the next one.
    while (result==null && ((ScorerCursor) queue.peek()).doc != Long.MAX_VALUE) {
    	ScorerCursor top = (ScorerCursor)queue.peek();
        firstDocNo = top.doc;
        firstDocScore = top.score;
        firstDocBits = top.mask;
        int queryMatch = 1;
        top.advance();
        queue.siftDown();

        while ((top = (ScorerCursor) queue.peek()).doc == firstDocNo) {
          firstDocBits |= top.mask;
          firstDocScore += top.score;
          queryMatch++;
          top.advance();
          queue.siftDown();
        }
        if ((firstDocBits & prohibitedMask)==0 && 
        	(firstDocBits & requiredMask)== requiredMask)
        	 result = new NumericPair(firstDocNo, firstDocScore*coordFactors[queryMatch]);
    }
    return result;
  }

}
