package minetra;

/**
 * minetra:if-absent(value, fallback): the value, unless it is the empty sequence; then the
 * fallback.
 */
public class CoalesceFunction implements FunctionDefinition {

	public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean ordered, ExpressionBase[] args) {
		SequenceResult first = args[0].evaluate(context, ordered);
		XPathValue value = first.nextValue();
		if (value == null) {
			return args[1].evaluate(context, ordered);
		}
		return new ReadAheadResult(context, new XPathValue[] {value}, first);
	}

	public boolean acceptsArgCount(int argc) {
		return argc == 2;
	}

	public SequenceTypeInfo getSignature() {
		return SequenceTypeInfo.ANY;
	}
	/**
	 * The items already read from the value, then the rest of it.
	 */
	static class ReadAheadResult extends SequenceResult {
		private XPathValue[] readAhead;
		private int index;
		private SequenceResult rest;
		private boolean ended;

		public ReadAheadResult(QueryContext context, XPathValue[] readAhead, SequenceResult rest) {
			super(context);
			this.readAhead = readAhead;
			this.rest = rest;
		}

		public XPathValue nextValue() {
			while (index < readAhead.length) {
				XPathValue v = readAhead[index++];
				if (v != null) return v;
				ended = true; // the value ended in the read-ahead: it is not read again
			}
			return ended ? null : rest.nextValue();
		}

		public int getFlags() {
			return rest.getFlags();
		}
	}
}
