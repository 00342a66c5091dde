package minetra;

/**
 * Takes one argument and builds a FloatValue from its string value.
 */
public class FloatConstructor extends AbstractFunction
{
	public boolean acceptsArgCount(int nargs)
	{
		return nargs == 1;
	}
	
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
	{
        return new FloatValue(args[0].asString());
    }
	
    public SequenceTypeInfo getSignature()
	{
        return new SequenceTypeInfo((short) 302, (short) 0);
    }
}
