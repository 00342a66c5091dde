package minetra;

import java.io.IOException;

/* cursor over the hits of one scorer, linked to the next cursor
 *
 */
public final class ScorerCursor {
	public ScorerCursor(ValueSource scorer, boolean required, boolean prohibited, ScorerCursor next, int ithScorer) {
		this.scorer = scorer;
		this.next = next;
		mask = ithScorer;
	}

	public ValueSource scorer;
	public ScorerCursor next;
	public long doc;
	public float score;
	public int mask;

	public void advance()				
		throws IOException
	{
		NumericPair hit = scorer.nextHit();
		if (hit != null) {
			doc = hit.timestamp;
			score = hit.weight;
		}
		else
			doc = Long.MAX_VALUE;
	}
}
