package minetra;

import java.util.ArrayList;

/**
 * fn:reverse: the items of its argument in reverse order.
 */
public class ReverseFunction implements FunctionDefinition {

	public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean ordered, ExpressionBase[] args) {
		return new ReverseResult(context, args[0].evaluate(context, ordered));
	}

	public boolean acceptsArgCount(int argc) {
		return argc == 1;
	}

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 350, (short) 1);
	}

	class ReverseResult extends SequenceResult {
		private ArrayList<XPathValue> items = new ArrayList<XPathValue>();
		private int index;

		public ReverseResult(QueryContext context, SequenceResult source) {
			super(context);
			// The whole argument is read first; the last item comes out first.
			for (XPathValue v = source.nextValue(); v != null; v = source.nextValue()) {
				items.add(v);
			}
			index = items.size();
		}

		public XPathValue nextValue() {
			if (index == 0) return null;
			return items.get(--index);
		}

		public int getFlags() {
			return 0;
		}
	}
}
