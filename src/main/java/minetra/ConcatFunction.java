/*
 * Concatenates its arguments: each is evaluated in order and its value's string form is appended,
 * giving one string value.
 */
package minetra;

public class ConcatFunction implements FunctionDefinition
{
	public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean ordered, ExpressionBase[] args)
	{
		SequenceResult results[] = new SequenceResult[args.length];
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < args.length; i++)
		{
			results[i] = args[i].evaluate(context, true);
			XPathValue value = results[i].getValue();
			// A null value adds nothing, so that argument is skipped.
			if (value != null)
			{
				buf.append(value.asString());
			}
		}
		return new SingleValueResult(new StringValue(buf
				.toString()));
	}

	public boolean acceptsArgCount(int argc)
	{
		// Any count passes; zero arguments give an empty string.
		return true;
	}

	public SequenceTypeInfo getSignature()
	{
		return new SequenceTypeInfo((short) 318, (short) 0);
	}
}
