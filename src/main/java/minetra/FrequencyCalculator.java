package minetra;

import java.io.IOException;

/**
 * Each window that contains all terms adds 1/(length+1) to the frequency, counted only if its
 * length is at most maxLength.
 */
final public class FrequencyCalculator extends PhraseScorer {

    private int maxLength;

    public FrequencyCalculator(TermPositions[] tps, int maxLength, float w) throws IOException {
        super(tps, w);
        this.maxLength = maxLength;
    }

    /**
     * Returns the calculated frequency.
     */
    final public float getFrequency() throws IOException {
        termQueue.clear();

        // find the largest offset and fill the queue
        int end = 0;
        {
            // Resets every cursor, sets end to the largest starting offset and fills the queue.
            RecordCursor pp = head;
            while (pp != null) {
                pp.reset();
                if (pp.offset > end) {
                    end = pp.offset;
                }
                termQueue.insert(pp);				// build queue
                pp = pp.next;
            }
        }

        // count the matching regions, each weighted by its length
        float freq = 0.0f;
        boolean done = false;
        do {
            int start, next, pos;
            RecordCursor pp = (RecordCursor) termQueue.poll();
            start = pos = pp.offset;
            next = ((RecordCursor) termQueue.peek()).offset;
            // Advances the lowest cursor while it stays at or before the queue's last offset.
            // start keeps the last position reached, which gives the tightest window.
            while (pos <= next) {
                start = pos;					// advance pp to min row
                // Once any term runs out, the current window is still scored and then the loop
                // ends.
                if (!pp.step()) {				// trigger last occurrence test
                    done = true;
                    break;						// some term reached its last occurrence
                }
                pos = pp.offset;				// advance pp to min row
            }
            // Lengths 0 and 2 add 1.0 and 1/3. With maxLength 1, a window of length 2 adds
            // nothing.
            int matchLength = end - start;
            if (matchLength <= maxLength) {
                freq += 1.0 / (double) (matchLength + 1); // score match
            }
            if (pp.offset > end) {
                end = pp.offset;				// advance end
            }
            termQueue.insert(pp);					// restore queue
        } while (!done);	
        return freq;
    }
}
