package minetra;

public final class TermReaderFilter extends TermFilterBase {

    private String term;

    public TermReaderFilter(String term) {
        super(term);
        this.term = term;
    }

    /**
     * Each call installs a new ReaderFilter over the given reader for the stored term.
     */
    final public void applyTo(SymbolTable2 reader) {
        setReaderFilter(new ReaderFilter(reader, term));
    }
}
