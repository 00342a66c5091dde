package minetra;

import java.io.IOException;
import java.util.Vector;

/** A query that combines other queries through required, prohibited
  and optional clauses.
  */
public final class BooleanQuery extends WeightedQuery {
  /**
   * Clause order is kept in the order the clauses were added.
   */
  private Vector<FlaggedRef> clauses = new Vector<FlaggedRef>();

  /** Constructs an empty boolean query. */
  public BooleanQuery() {}

  /** Adds a clause to a boolean query.  Clauses may be: <ul>
   <li><code>required</code>, which means that documents which <i>do not</i>
   match this clause will <i>not</i> match the boolean query; or
   <li><code>prohibited</code>, which means the clause does not
   contribute to the score; or
   <li>neither.
   </ul> */
  public final void add(WeightedQuery query, boolean required, boolean prohibited) {
    clauses.addElement(new FlaggedRef(query, required, prohibited));
  }

  /** Adds a clause to a boolean query. */
  public final void add(FlaggedRef clause) { clauses.addElement(clause); }

  public void prepare(IndexReader reader) {
    for (int i = 0; i < clauses.size(); i++) {
      FlaggedRef c = clauses.elementAt(i);
      c.query.prepare(reader);
    }
  }

  public final float sumOfSquaredWeights(TermStatistics searcher) throws IOException {
    float sum = 0.0f;
    for (int i = 0; i < clauses.size(); i++) {
      FlaggedRef c = clauses.elementAt(i);
      // Prohibited clauses add nothing to the score sum, and they are skipped by normalize too.
      if (!c.prohibited)
        sum += c.query.sumOfSquaredWeights(searcher);                 // sum sub scores
    }

    return sum;
  }

  public final void normalize(float norm) {
    for (int i = 0; i < clauses.size(); i++) {
      FlaggedRef c = clauses.elementAt(i);
      if (!c.prohibited)
        c.query.normalize(norm);
    }
  }

  public final ValueSource scorer(IndexReader reader)
    throws IOException {
    // A single non-prohibited clause returns its own scorer. A single prohibited clause still goes
    // through BooleanQueryScorer.
    if (clauses.size() == 1) {                      // optimize 1-term queries
      FlaggedRef c = clauses.elementAt(0);
      if (!c.prohibited) {              // just return the clause's scorer
        return c.query.scorer(reader);
      }
    }

    BooleanQueryScorer result = new BooleanQueryScorer();

    for (int i = 0; i < clauses.size(); i++) {
      FlaggedRef c = clauses.elementAt(i);
      ValueSource subScorer = c.query.scorer(reader);
      if (subScorer != null) {
        result.addClause(subScorer, c.required, c.prohibited);
      } else if (c.required) {
        return null;
      }
    }

    return result;
  }

    /**
     * Returns a new array, so clauses added later do not appear in it.
     */
    public FlaggedRef[] getClauses() { return clauses.toArray(new FlaggedRef[0]); }
}
