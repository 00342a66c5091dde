/*
 * Implements ends-with: it tests whether the first string ends with the second. Strings are
 * compared by code units, or by collation-aware search when a collator applies.
 */
package minetra;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.text.StringSearch;
import com.minetra.error.MinetraException;

import java.text.StringCharacterIterator;

public class EndsWithFunction extends AbstractFunction {

	public EndsWithFunction() {
	}

	public boolean acceptsArgCount(int nrOfArgs) {
		return nrOfArgs == 2 || nrOfArgs == 3;
	}

	public XPathValue evaluate(ParseLocation fi, QueryContext context,
			XPathValue args[]) {
		if (args.length == 3 && args[2] == null)
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
					"invalid third argument to function ends-with: should be string");

		String s1 = args[0] == null ? "" : args[0].asString();
		String s2 = args[1] == null ? "" : args[1].asString();

		// The empty suffix is checked first, so ends-with("", "") is true while ends-with("", "a")
		// is false; an absent argument counts as "".
		if (s2.length() == 0)
			return BooleanValue.valueOf(true);
		if (s1.length() == 0)
			return BooleanValue.valueOf(false);
		Collator c = args.length == 3 ? SchemaValues.getCollator(args[2], context)
				: SchemaValues.getCollator(null, context);
		boolean result;
		if (c == null) {
			result = s1.endsWith(s2);
			return BooleanValue.valueOf(result);
		}

		StringSearch search = new StringSearch(s2, new StringCharacterIterator(s1),
				(RuleBasedCollator) c);
		// The last collated match must finish exactly at the end of s1. For "abcabc" and "bc" the
		// last match starts at 4 with length 2, and 4 + 2 = 6. The match length is used instead of
		// s2.length() because a collated match can span a different number of characters.
		int last = search.last();
		result = last != -1 && last + search.getMatchLength() == s1.length();
		return BooleanValue.valueOf(result);
	}

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 301, (short) 0);
	}

	// Absent arguments do not make this function return empty; it always
	// returns a BooleanValue.
	public boolean isNullPropagating() {
		return false;
	}
}
