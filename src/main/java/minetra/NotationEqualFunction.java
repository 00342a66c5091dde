package minetra;

/**
	AbstractFunction to compare notations extracted from notationnodes
*/
public class NotationEqualFunction extends AbstractFunction
{
	public boolean acceptsArgCount(int nargs)
	{
		return nargs == 2;
	}

    /**
     * Both arguments must convert to notations; equality is checked with a null second parameter
     * and returned as a boolean value.
     */
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
    {
        NotationValue value1 = args[0].asNotation();
        NotationValue value2 = args[1].asNotation();

        return BooleanValue.valueOf(value1.equalTo(value2, null));
    }

    public SequenceTypeInfo getSignature()
	{
        return new SequenceTypeInfo((short) 301, (short) 0);
    }
}
