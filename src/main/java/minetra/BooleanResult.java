package minetra;

/**
 * An abstract class, based on SingleItemResult, which provides the getValue
 * method.
 */
public abstract class BooleanResult extends SingleItemResult
{
    abstract public boolean effectiveBoolean();

    public BooleanResult(QueryContext context)
    {
        super(context);
    }

    /**
     * Wraps the subclass's effective boolean as a boolean XPath value.
     */
    public XPathValue getValue()
    {
        return BooleanValue.valueOf(effectiveBoolean());
    }
}

// end of file
