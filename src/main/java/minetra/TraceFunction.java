/*
 * Implements a two-argument trace: the second argument names the output stream, and the first is
 * evaluated and wrapped so each value is printed as it is pulled. Printing is lazy, so values the
 * consumer never reads are never printed.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.PrintStream;

/** fn:trace implementation, printing each value to stdout or stderr */
public class TraceFunction implements FunctionDefinition
{
	public class TraceResult extends SequenceResult
	{
		private PrintStream output;

		private SequenceResult inner;

		public TraceResult(QueryContext context, SequenceResult subres, PrintStream debug)
		{
			super(context);
			inner = subres;
			output = debug;
		}

		public XPathValue nextValue()
		{
			XPathValue next = inner.nextValue();
			// Null marks the end of the sequence and prints nothing.
			if (next != null)
			{
				output.println(next.toString());
			}
			return next;
		}

		public int getFlags()
		{
			return inner.getFlags();
		}
	}

	public boolean acceptsArgCount(int argc)
	{
		return argc == 2;
	}

	public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean ordered, ExpressionBase[] args)
	{
		// The label is checked before the traced sequence is evaluated, so a bad label fails
		// without evaluating the first argument.
		XPathValue outLabel = args[1].evaluate(context, false).getValue();
		if (outLabel == null) { throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
		        "Illegal second parameter to fn:trace(), must be a single string (\"stdout\" or \"stderr\")"); }
		final String outLabelStr = outLabel.asString();
		PrintStream out;
		// Matching is exact and case-sensitive; "STDOUT" is rejected as unsupported.
		if (outLabelStr.equals("stdout"))
		{
			out = System.out;
		}
		else if (outLabelStr.equals("stderr"))
		{
			out = System.err;
		}
		else { throw new MinetraException(MinetraException.XQUERY_UNSUPPORTED,
		        "second parameter (\"label\") to fn:trace() must be either \"stdout\" or \"stderr\"."); }
		SequenceResult origRes = args[0].evaluate(context, ordered);
		return new TraceResult(context, origRes, out);
	}

	public SequenceTypeInfo getSignature()
	{
		return SequenceTypeInfo.ANY;
	}
}
