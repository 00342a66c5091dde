package minetra;

/**
 * Base class for a named property.
 */
public abstract class NamedProperty
{
	/** Whether this property is required. */
	public abstract boolean isRequired();

	/**
	 * Returns the name of this property as a string.
	 *
	 * @return The name of this property.
	 */
	public abstract String getName();
}
