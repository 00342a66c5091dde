package minetra;

/**
 * Reads the postings of one term of a full-text index: seekTerm moves to the term, each
 * nextTermNode to the next node that holds it, whose id, frequency and norm the getters give.
 */
public class IndexTermCursor implements TermDocs {

    public final SearchIndex index;

    /** The postings of the current term; null before the first seekTerm. */
    public TermInfoIterator cursor;

    public IndexTermCursor(SearchIndex index) {
        this.index = index;
    }

    public void seekTerm(String term) {
        cursor = index.getTermInfo(term);
    }

    public boolean nextTermNode() {
        if (cursor == null || !cursor.canAdvance()) {
            return false;
        }
        cursor.advance();
        return true;
    }

    public long getTermNodeId() {
        return cursor.getNodeId();
    }

    public int getTermFrequency() {
        return cursor.getFrequency();
    }

    public byte getTermNorm() {
        return cursor.getTypeCode();
    }
}
