package minetra;

public class EffectiveBooleanFunction implements FunctionDefinition
{
	private SequenceResult sequence;

	public SequenceResult evaluate(ParseLocation aSlot, QueryContext aContext, boolean ordered, ExpressionBase[] someArgs)
	{
		// The result is kept in a field, so the instance holds state between calls. The returned
		// value is the argument's effective boolean value.
		sequence = someArgs[0].evaluate(aContext, false);
		return new SingleValueResult(BooleanValue.valueOf(sequence.effectiveBoolean()));
	}

	public boolean acceptsArgCount(int argc)
	{
		return argc == 1;
	}

	public SequenceTypeInfo getSignature()
	{
		return new SequenceTypeInfo((short) 301, (short) 0);
	}
}
