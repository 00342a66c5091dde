/*
 * A term query whose prepare step installs a ReaderFilter over the given reader for its term.
 */
package minetra;

public final class TermReaderFilter extends TermQuery {

    private String term;

    public TermReaderFilter(String term) {
        super(term);
        this.term = term;
    }

    final public void prepare(IndexReader reader) {
        setTermEnum(new ReaderFilter(reader, term));
    }
}
