package minetra;

/**
 * An abstract class, based on SingleItemResult, which provides the getValue
 * method.
 */
public abstract class BooleanFunction2 extends SingleItemResult
{
    abstract public boolean effectiveBoolean();

    public BooleanFunction2(QueryContext context)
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
