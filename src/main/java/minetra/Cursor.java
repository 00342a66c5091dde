/*
 * Defines a page-stored node that links to a successor Cursor of the same element type and exposes
 * a list value.
 */
package minetra;

public abstract class Cursor<T extends PageNode> extends PageNode {
	public Cursor(final PageHandle p, final int slot) {
		super(p, slot);
	}

	public abstract Cursor<T> getSuccessor();

	public abstract void setSuccessor(Cursor<T> c);

	public abstract T getListValue();
}
