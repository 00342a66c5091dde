package minetra;

/**
 * An enumeration of index terms in order.
 */
public abstract class TermEnumeration
{
	/** Moves to the next term; false at the end. */
	public abstract boolean nextTerm();

	/**
	 * Returns the current term as a string.
	 *
	 * @return The current term.
	 */
	public abstract String getName();
}
