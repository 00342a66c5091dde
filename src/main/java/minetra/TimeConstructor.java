package minetra;

/**
 * Returns its single argument as a time value.
 */
public class TimeConstructor extends AbstractFunction
{

	public TimeConstructor()
	{
		super();
	}

	public boolean acceptsArgCount(int nargs)
	{
		return (nargs == 1);

	}

	public XPathValue evaluate(ParseLocation info, QueryContext context,
			XPathValue[] args)
	{

		return args[0].asTime();

	}

	public SequenceTypeInfo getSignature()
	{
		return new SequenceTypeInfo((short) 338, (short) 0);
	}
}
