/*
 * Returns the item at a one-based position in the sequence given as the first argument, reading
 * that sequence only as far as the position.
 */
package minetra;

import com.minetra.error.MinetraException;

public class ItemAtFunction implements FunctionDefinition {

	public SequenceResult evaluate(ParseLocation info, QueryContext context,
			boolean accessBuffer, ExpressionBase[] args) {
		
		SequenceResult sequenceResult = args[0].evaluate(context, true);
		XPathValue sequenceValue = sequenceResult.nextValue();
		// With an empty sequence, the result holds null and the position argument is never
		// evaluated or checked.
		if (sequenceValue == null) return new SingleValueResult(null);
		SequenceResult posResult = args[1].evaluate(context, false);
		XPathValue posValue = posResult.nextValue();
		if (posValue == null) throw new MinetraException( MinetraException.XQUERY_ERROR_VALUE, "invalid second argument to function item-at" );
		// The position must be exactly one item; a second item is an error.
		if (posResult.nextValue() != null) throw new MinetraException( MinetraException.XQUERY_ERROR_VALUE, "invalid second argument to function item-at" );
		int pos = posValue.asInteger().intValue();
		if (pos <= 0) throw new MinetraException( MinetraException.XQUERY_ERROR_VALUE, "Invalid position in second argument to function item-at" );
		// Counting starts at 1. For the sequence (x, y, z) and position 2, i=1 sees x, then i=2
		// returns y. Position 4 runs past the end and reaches the throw below.
		for (int i = 1; sequenceValue != null; i ++) {
			if (i == pos) {
				return new SingleValueResult(sequenceValue);
			}
			sequenceValue = sequenceResult.nextValue();
		}
		throw new MinetraException( MinetraException.XQUERY_ERROR_VALUE, "Invalid position in second argument to function item-at" );
	}

	public boolean acceptsArgCount(int nrArgs) {
		return (nrArgs == 2);
	}

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 350, 
				(short) 0);
	}

}
