/*
 * Resolves its single string argument as an element name in the context's namespace scope and
 * returns the QNameValue that resolveElementName gives.
 */
package minetra;

public class QNameLookupFunction extends AbstractFunction
{
    @Override
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
    {
        String qname = args[0].asString();
        return QNameValue.resolveElementName(context.getScope(), qname);
    }

    @Override
    public boolean acceptsArgCount(int argc)
    {
        return argc == 1;
    }

    @Override
    public SequenceTypeInfo getSignature()
    {
        return new SequenceTypeInfo((short) 332, (short) 0);
    }
}
