package minetra;

/**
 * Classes that implement Sequence represent the result sets of expressions in the XQuery engine.
 */
public interface Sequence extends Cloneable {
    /**
     * Random access by position; iterator() walks the same items in order.
     */
    public XPathValue valueAt(final int index);

    public LibraryImpl iterator();

    public int size();

    /**
     * Returns a copy of this sequence.
     */
    public Sequence copy();
}
