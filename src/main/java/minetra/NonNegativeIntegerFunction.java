/*
 * Implements a one-argument function that parses its argument's string form into an IntegerValue
 * with code 310, using SchemaValues.toNonNegativeInteger.
 */
package minetra;

public class NonNegativeIntegerFunction extends AbstractFunction
{
	public boolean acceptsArgCount(int argc)
	{
		return argc == 1;
	}

	public XPathValue evaluate(ParseLocation aSlot,QueryContext context, XPathValue [] args)
	{
		return new IntegerValue(args[0].asString(), (short) 310);
	}

	public SequenceTypeInfo getSignature()
	{
		return new SequenceTypeInfo((short) 310, (short) 0);
	}
}
