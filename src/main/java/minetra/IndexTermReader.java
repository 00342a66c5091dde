package minetra;

/**A table of all the keys in a <code>SearchIndex</code>.
 * 
 */
public class IndexTermReader implements IndexReader {
    /**
     * Each openTermDocs and openTermPositions call returns a new cursor already positioned at the term.
     * nodeFrequency counts the nodes that hold the term, 0 for a term that is not in the index.
     */
    private SearchIndex index;
    
    /** Creates a reader that gives access to the keys of the given
     * <code>SearchIndex</code>, their documents and their positions.
     * 
     * @param index The given index for which this reader is created.
     */
    public IndexTermReader(SearchIndex index){
        this.index = index;
    }
    
    public final int size() {
        return index.getKeyCount();
    }

    public TermEnumeration termsFrom(String term) {
        return new IndexKeyIterator(index.getKeysFrom(term));
    }

    public int nodeFrequency(String term) {
        return index.getTermInfo(term).getSize();
    }

    public TermDocs openTermDocs(String term) {
        TermDocs termDocs = new IndexTermCursor(index);
        termDocs.seekTerm(term);
        return termDocs;
    }

    public TermPositions openTermPositions(String term) {
        TermPositions positions = new IndexTermSource(index);
        positions.seekTerm(term);
        return positions;
    }


}
