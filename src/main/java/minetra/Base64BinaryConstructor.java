package minetra;

/**
 * Converts the string value of its single argument to a base64Binary value.
 */
public class Base64BinaryConstructor extends AbstractFunction
{
    public boolean acceptsArgCount(int nargs)
    {
        return nargs == 1;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
    {
        // No type check is made; any argument is converted through its string value.
        return new Base64BinaryValue(args[0].asString());
    }
    
    @Override
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 334, (short) 0);
    }
}
