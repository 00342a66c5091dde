package minetra;

import com.minetra.error.MinetraException;

/**
 * Implementation of the <b>subsequence()</b> function in the fn namespace. <b>NOTE:</b> This class has partial
 * support for lazy evaluation.
 */
public class SubsequenceFunction implements FunctionDefinition {
	/**
	 * Evaluates the <b>subsequence()</b> function. <b>NOTE:</b> This method has partial support for lazy evaluation.
	 * <P>
	 * 
	 * @param info information about the function call.
	 * @param context the {@link QueryContext} used for the evaluation.
	 * @param needValue passed on to the evaluation of the argument expressions.
	 * @param args the argument expressions which identify the argument sequences.
	 * @return a {@link SequenceResult} that holds the resulting sequence.
	 */
	public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean needValue, ExpressionBase[] args) {
		// With two arguments the input sequence itself is returned once its leading items are
		// consumed, so no wrapper is created. Three arguments go through SublistResult.
		if (args.length == 2) {
			// evaluate first argument
			SequenceResult res = args[0].evaluate(context, needValue);
			if (res==null) return null;
			
			XPathValue startVal = args[1].evaluate(context, needValue).getValue();
			if (startVal == null)
				throw new MinetraException(
						MinetraException.XQUERY_ERROR_VALUE,
						"Function fn:subsequence($seq, $offset) called with an illegal second argument, has to be exactly one value");
			int index=(int) startVal.asInt();
			// Starting at 2 makes the loop run index-1 times. For index 3, items 1 and 2 are
			// skipped and the caller reads item 3 next. An index of 1 or less skips nothing.
			int currentPos=2;
			// skip the items before the start position
			while (currentPos++<=index) {
				XPathValue value = res.nextValue();
				// A sequence shorter than the start position yields the empty sequence.
				if (value==null) return new SingleValueResult(null); 
			}
			return res;
		} else {
			return new SublistResult(context, args);
		}
	}

	public boolean acceptsArgCount(int argc) {
		return (argc == 2 || argc == 3);
	}

	
	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 350, (short) 1);
	}

	/**
	 * A SequenceResult for a subsequence.
	 */
	class SublistResult extends SequenceResult {

		private ExpressionBase[] args;
		private SequenceResult sequence;
		private SequenceResult startIter;
		private SequenceResult lengthIter;
		private int start;
		private int length;
		private int originalLength;
		
		public SublistResult(QueryContext context, ExpressionBase[] argExprs) {
			super(context);
			args = argExprs;

			// Start and length must each be exactly one value. Both are checked before the input
			// sequence is evaluated.
			startIter = args[1].evaluate(context,true);
			XPathValue startVal = startIter.nextValue();
			if (!(startVal!=null && startIter.nextValue()==null)) 
				throw new MinetraException(
						MinetraException.XQUERY_ERROR_VALUE,
						"Function fn:subsequence($seq, $offset, $length) called with an illegal second argument, has to be exactly one value");
			start=(int) startVal.asInt();
			lengthIter = args[2].evaluate(context,true);
			XPathValue lengthVal = lengthIter.nextValue();
			if (!(lengthVal!=null && lengthIter.nextValue()==null))
				throw new MinetraException(
						MinetraException.XQUERY_ERROR_VALUE,
						"Function fn:subsequence($seq, $offset, $length) called with an illegal third argument, has to be exactly one value");

			length=(int) lengthVal.asInt();
			sequence = args[0].evaluate(context, true);
			originalLength = length;
		}

		public XPathValue nextValue() {
			if (sequence==null) return null;

			// Skipping happens lazily on the first call. With start 2 and length 3, one item is
			// dropped and then three are returned.
			while (start>1) {
				XPathValue value=sequence.nextValue(); 
				if (value==null) return null;
				start--;
			}
			
			if (length<=0) return null;
			length--;			
			return sequence.nextValue();
		}

		public int getFlags() {
			// a result of at most one item
			if (originalLength<=1) return 15;
			else return sequence.getFlags();	
		}
	}
}
