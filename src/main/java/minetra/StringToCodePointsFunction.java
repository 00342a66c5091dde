/*
 * Implements string-to-codepoints. The single argument is evaluated when the result is created,
 * and the result then yields one IntegerValue for each Unicode code point of that string.
 */
package minetra;

import com.ibm.icu.text.UTF16;
import com.minetra.error.MinetraException;

public class StringToCodePointsFunction implements FunctionDefinition {
	public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean ordered, ExpressionBase[] args) {
		return new StringToCodePointsResult(context, ordered, args);
	}
	public boolean acceptsArgCount(int argc) {
		return argc == 1;
	}
	class StringToCodePointsResult extends SequenceResult {
		private ExpressionBase argument;
		private SequenceResult argIterator;
		private String value;
		private int index;
		public StringToCodePointsResult(QueryContext context, boolean ordered, ExpressionBase[] args) {
			super(context);
			argument = args[0];
			argIterator = argument.evaluate(context, ordered);
			XPathValue item = argIterator.nextValue();
			// An empty argument becomes an empty string, which yields no values. A second item is
			// rejected with XQUERY_ERROR_VALUE.
			if(item == null) {
				value = "";
			}
			if(argIterator.nextValue() != null) {
				throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "invalid argument to function string-to-codepoints: should be single xs:string");
			}
			if(item != null) {
				value = item.asString();
			}
			index = 0;
		}
		public XPathValue nextValue() {
			// UTF16.charAt joins a surrogate pair into one code point, and index moves on by that
			// code point's char count. Example: "a😀" gives 97 at index 0, then 128512, which
			// covers indexes 1 and 2, then null.
			if(index >= value.length()) return null;
			int codePoint = UTF16.charAt(value, index);
			index += UTF16.getCharCount(codePoint);
			return new IntegerValue(codePoint);
		}
		public int getFlags() {
			return 0;
		}
	}
	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo(
			(short) 305,
			(short) 1);
	}
}
