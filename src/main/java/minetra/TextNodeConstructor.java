/*
 * Builds a text node from its operand by joining the atomized values with single spaces, so the
 * values 1 and "a" give the text "1 a".
 */
package minetra;

import org.w3c.dom.Document;
import org.w3c.dom.Text;

public class TextNodeConstructor extends UnaryExpression {

	public TextNodeConstructor(ParseLocation fi, ExpressionBase expr) {
		super(fi, expr);
	}

	public SequenceResult evaluate(QueryContext context, boolean computeResult) {
		return new TextConstructorResult(context);
	}

	private class TextConstructorResult extends SingleItemResult {

		private SequenceResult result;

		public final TextNodeConstructor owner = TextNodeConstructor.this;;

		public TextConstructorResult(QueryContext _context) {
			super(_context);
		}

		public XPathValue getValue() {
			StringBuffer s = new StringBuffer();

			if (owner.operand != null) {
				result = owner.operand.evaluate(context,true).atomize();
				XPathValue value = result.nextValue();
				// An empty sequence, like a missing operand, yields no node rather than an empty
				// text node.
				if (value == null)
					return null;
				while (value != null) {
					s.append(value.asString()).append(" ");
					value = result.nextValue();
				}
				if (s.length() > 0) {
					// Drops the separator added after the last value.
					s = s.deleteCharAt(s.length() - 1);
				}
			}
			else {
				return null;
			}

			// The node is created by the query context's document.
			Document document = context.getDocument();
			Text text = document.createTextNode(s.toString());
			return (XPathValue) text;
		}

	}

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 350, (short) 0);
	}

}
