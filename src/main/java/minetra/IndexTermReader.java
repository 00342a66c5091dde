package minetra;

/**A table of all the keys in a <code>SearchIndex</code>.
 * 
 */
public class IndexTermReader implements SymbolTable2 {
    /**
     * Each termDocs and termPositions call returns a new cursor already positioned at the term.
     * docFreq dereferences findKey's result, so the term must exist in the index.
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

    public TermEnum terms(String term) {
        return new IndexKeyIterator(index.getKeysFrom(term));
    }

    public int docFreq(String term) {
        return index.findKey(term).getFrequency();
    }

    public TermDocs termDocs(String term) {
        TermDocs termDocs = new IndexTermCursor(index);
        termDocs.seek(term);
        return termDocs;
    }

    public TermPositions termPositions(String term) {
        TermPositions positions = new IndexTermSource(index);
        positions.seek(term);
        return positions;
    }


}
