package minetra;

import java.util.ArrayList;

/**
 * minetra:force: evaluates its argument completely at once and then returns its items, so that
 * nothing of it is evaluated lazily later.
 */
public class ForceFunction implements FunctionDefinition {

	public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean ordered, ExpressionBase[] args) {
		return new ForcedResult(context, args[0].evaluate(context, ordered));
	}

	public boolean acceptsArgCount(int argc) {
		return argc == 1;
	}

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 350, (short) 1);
	}

	class ForcedResult extends SequenceResult {
		private ArrayList<XPathValue> items = new ArrayList<XPathValue>();
		private int index;
		private int flags;

		public ForcedResult(QueryContext context, SequenceResult source) {
			super(context);
			for (XPathValue v = source.nextValue(); v != null; v = source.nextValue()) {
				items.add(v);
			}
			flags = source.getFlags();
		}

		public XPathValue nextValue() {
			if (index >= items.size()) return null;
			return items.get(index++);
		}

		public int getFlags() {
			return flags;
		}
	}
}
