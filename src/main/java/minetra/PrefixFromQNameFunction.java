package minetra;

/**
 * One-argument function that returns a string part of its argument;
 * an empty argument gives an empty result.
 */
public class PrefixFromQNameFunction extends AbstractFunction
{
    /**
     * {@inheritDoc}
     */
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
    {
        if (args[0] == null)
        {
            return null;
        }
        checkArgType(args[0],(short)332);
        // The cast to QNameValue comes after the type check; an argument of any other class would
        // throw ClassCastException.
        return new StringValue(((QNameValue)args[0]).getPrefix());
    }

    /**
     *
     * {@inheritDoc}
     */
    public boolean acceptsArgCount(int argc)
    {
        return argc == 1;
    }

    /**
     * {@inheritDoc}
     */
    public SequenceTypeInfo getSignature()
    {
        return new SequenceTypeInfo( (short) 318,(short)3);
    }
}
