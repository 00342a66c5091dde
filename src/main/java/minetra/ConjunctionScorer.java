package minetra;

import java.io.IOException;

/**
 * Scores a phrase whose terms must follow each other exactly: the frequency is the number of
 * places in the node where every term stands at its offset in the phrase.
 */
final public class ConjunctionScorer extends PhraseScorer {

    public ConjunctionScorer(TermPositions[] tps, float w) throws IOException {
        super(tps, w);
    }

    /**
     * Every cursor stands on the same node when this is called. The cursors are moved to their
     * first positions and ordered by offset; then the lowest is moved up to the highest until all
     * meet, which counts one match.
     */
    final public float getFrequency() throws IOException {
        RecordCursor pp = head;
        while (pp != null) {
            pp.reset();
            termQueue.insert(pp);
            pp = pp.next;
        }
        buildList();

        float freq = 0.0f;
        do {
            while (head.offset < tail.offset) {
                do {
                    if (!head.step()) {
                        return freq;
                    }
                } while (head.offset < tail.offset);
                rotate();
            }
            freq++;
        } while (tail.step());
        return freq;
    }
}
