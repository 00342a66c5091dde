package minetra;

/**
 * Takes no arguments and returns the base URI of the static context as an anyURI value.
 */
public class BaseUriFunction extends AbstractFunction {

    /**
     * Evaluates function in given context with given evaluated arguments and returns
     * result value of expression.
     * <p/>
     *
     * @param fInfo   function information
     * @param context evaluation context
     * @param args    evaluated arguments
     * @return result of call to function
     */
    public XPathValue evaluate(final ParseLocation fInfo,
                               final QueryContext context,
                               final XPathValue[] args) {

        String baseURI = context.getStaticContext().getBaseUri();
        // Without a base URI the result is "/" rather than an empty value.
        if (baseURI == null) {
            baseURI = "/";
        }
        return new AnyUriValue(baseURI);
    }

    /**
     * Checks whether given argument count is acceptable for this function.
     * <p/>
     *
     * @param argc number of arguments to check
     * @return true when number of arguments is acceptable
     */
    public boolean acceptsArgCount(final int argc) {
        return (argc == 0);
    }

    /**
     * Returns additional information about this function.
     *
     * @return resulted SequenceTypeInfo
     */
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 331, (short) 0);
    }
}
