/*
 * Builds a string from a sequence of integers: the one argument is atomized, each item is checked
 * as a legal Unicode code point and appended in UTF-16, and the result is a single string value.
 */
package minetra;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.UTF16;
import com.minetra.error.MinetraException;

/**
 * implements the XPath function codepoints-to-string.
 * @exclude
 */
public class CodepointsToStringFunction implements FunctionDefinition {
	public SequenceResult evaluate(ParseLocation info, QueryContext ctxt,
			boolean unusedFlag, ExpressionBase[] exps) {
		StringBuffer b = new StringBuffer("");
		SequenceResult seq = exps[0].evaluate(ctxt, false).atomize();
		XPathValue val;
		// An empty argument sequence skips the loop and yields the empty string.
		while((val = seq.nextValue()) != null) {
			int i = val.asInteger().intValue();
			if (!UCharacter.isLegal(i)) {
				throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "codepoints-to-string: codepoint not legal");
			}
			// Code points above 0xFFFF, such as 0x1F600, are written as two chars (a surrogate
			// pair).
			UTF16.append(b, i);
		}
		return new SingleValueResult(new StringValue(b.toString()));
	}

	public boolean acceptsArgCount(int numArgs) {
		if (numArgs == 1) {
			return true;
		} else {
			return false;
		}
	}

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 318, (short) 0);
	}

}
