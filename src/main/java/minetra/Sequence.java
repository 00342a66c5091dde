package minetra;

/**
 * Classes that implement Sequence represent the result sets of expressions in the XQuery engine.
 */
public interface Sequence extends Cloneable {
    /**
     * Random access by position. getLibrary() gives the library the items come from.
     */
    public XPathValue valueAt(final int index);

    public LibraryImpl getLibrary();

    public int getFlags();

    /**
     * Returns a copy of this sequence.
     */
    public Sequence copy();
}
