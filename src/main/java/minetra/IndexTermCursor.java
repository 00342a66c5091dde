package minetra;

/**
 * Reads the postings of one term of a full-text index: writeString moves to the term, each
 * readBoolean to the next node that holds it, whose id, frequency and norm the other reads give.
 */
public class IndexTermCursor implements TermDocs {

    public final SearchIndex index;

    /** The postings of the current term; null before the first writeString. */
    public TermInfoIterator cursor;

    public IndexTermCursor(SearchIndex index) {
        this.index = index;
    }

    public void writeString(String term) {
        cursor = index.getTermInfo(term);
    }

    public boolean readBoolean() {
        if (cursor == null || !cursor.canAdvance()) {
            return false;
        }
        cursor.advance();
        return true;
    }

    public long readLong() {
        return cursor.getNodeId();
    }

    public int readInt() {
        return cursor.getFrequency();
    }

    public byte readByte() {
        return cursor.getTypeCode();
    }
}
