package minetra;

/**
    Compares two xs:anyURI arguments for equality.
 */
public class AnyUriEqualFunction extends AbstractFunction
{
    /** Create an instance of this function. */
    public AnyUriEqualFunction()
    {
    }

    public boolean acceptsArgCount(int nargs)
    {
        // Exactly two arguments are accepted, and any other count is rejected.
        return nargs == 2;
    }

    public XPathValue evaluate(
        ParseLocation info, QueryContext context, XPathValue[] args)
    {
        // Both arguments are converted to anyURI before they are compared.
        AnyUriValue value1 = args[0].asAnyUri();
        AnyUriValue value2 = args[1].asAnyUri();

        return BooleanValue.valueOf(value1.equalTo(value2, null));
    }

    public SequenceTypeInfo getSignature()
    {
        return new SequenceTypeInfo(
            (short) 301, (short) 0);
    }
}
