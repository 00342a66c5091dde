package minetra;

/**
 * A query reference with required and prohibited flags.
 */
public final class FlaggedRef
{
    /**
     * The flags are independent, and both may be set.
     */
    public WeightedQuery query;

    public boolean required = false;

    public boolean prohibited = false;

    public FlaggedRef(WeightedQuery query, boolean required, boolean prohibited)
    {
	this.query = query;
	this.required = required;
	this.prohibited = prohibited;
    }
}
