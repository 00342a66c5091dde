package minetra;

/**
 * Wraps a single XPathValue as a result.
 * 
 */
public class SingleValueResult
        extends SingleItemResult
{
    public XPathValue value;
    
    public SingleValueResult(final XPathValue initial) {
        // No context is passed to the superclass.
        super(null);
        value = initial;
    }

    /**
     * Each read marks the holder consumed, but the value can still be read again.
     */
    public XPathValue getValue() {
        consumed = true;
        return value;
    }
}
