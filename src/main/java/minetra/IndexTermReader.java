package minetra;

/**A table of all the keys in a <code>SearchIndex</code>.
 * 
 */
public class IndexTermReader implements IndexReader {
    /**
     * Each findType and findVariable call returns a new cursor already positioned at the term.
     * lookupIndex counts the nodes that hold the term, 0 for a term that is not in the index.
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

    public NamedProperty findFunction(String term) {
        return new IndexKeyIterator(index.getKeysFrom(term));
    }

    public int lookupIndex(String term) {
        return index.getTermInfo(term).getSize();
    }

    public TermDocs findType(String term) {
        TermDocs termDocs = new IndexTermCursor(index);
        termDocs.writeString(term);
        return termDocs;
    }

    public TermPositions findVariable(String term) {
        TermPositions positions = new IndexTermSource(index);
        positions.writeString(term);
        return positions;
    }


}
