/*
 * Supplies term statistics from an IndexReader and runs weighted queries against it. nodeFrequency
 * and totalNodeCount delegate to the reader. executeQuery builds a scorer that uses this object as
 * its statistics source. It wraps the scorer in a lazy iterator that turns each hit's timestamp
 * into a DomNode.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.NoSuchElementException;

public final class TermQueryResult extends TermStatistics {

    public IndexReader target;
    /**
     * When true, hits resolve through DomNode.elementFor; otherwise they resolve through nodeFor.
     */
    public final boolean includeElements;

    public TermQueryResult(IndexReader target, boolean includeElements) {
        this.target = target;
        this.includeElements = includeElements;
    }

    public final int nodeFrequency(String name) {
        return target.nodeFrequency(name);
    }

    public final int totalNodeCount() {
        return target.size();
    }

    public NodeIteratorIf executeQuery(WeightedQuery query, final AbstractSession session) throws IOException {

        // One scorer is created per call, and the returned iterator is its only consumer.
        final ValueSource scorer = WeightedQuery.createWeight(query, this, target);

        // A single-pass iterator. hasNext pulls one binding from the scorer and holds it until
        // next clears done, so repeated hasNext calls do not skip results. An IOException surfaces
        // as MinetraException code 2.
        return new NodeIteratorIf(){

            public boolean done = false;
            public NumericPair current = null;
            public boolean hasNext() {
                if (!done) {
                    try {
                        current = scorer.nextHit();
                    } catch (IOException ex) {
                        throw new MinetraException(MinetraException.INTERNAL_ERROR, ex, "Did not see this one comming");
                    }
                    done = true;
                }

                // Once the scorer returns null, done stays true, so later calls return false
                // without asking the scorer again.
                return current != null;
            }

            public int size() {
                throw new UnsupportedOperationException();
            }

            public DomNode next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                // Clearing done makes the next hasNext fetch a new hit, while current still holds
                // this one for the lines below.
                done = false;
                if (includeElements)
                    return DomNode.elementFor(session,current.timestamp);
                else
                    return DomNode.nodeFor(session,current.timestamp);
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
