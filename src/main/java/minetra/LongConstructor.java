package minetra;

/**
 * Takes one argument and wraps its string value in an IntegerValue tagged with type code 306.
 */
public class LongConstructor extends AbstractFunction
{
	public boolean acceptsArgCount(int nargs)
	{
		return nargs == 1;
	}

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
	{
        return new IntegerValue(args[0].asString(), (short) 306);
    }
	
    public SequenceTypeInfo getSignature()
	{
        return new SequenceTypeInfo((short) 306, (short) 0);
    }
}
