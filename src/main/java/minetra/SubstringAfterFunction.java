/*
 * Implements substring-after with an optional collation argument. It returns the part of the first
 * string after the first match of the second string, or an empty string when there is no match.
 */
package minetra;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.text.StringSearch;
import com.minetra.error.MinetraException;

import java.text.StringCharacterIterator;

public class SubstringAfterFunction extends AbstractFunction {
	/**
	 * @see AbstractFunction#acceptsArgCount(int)
	 */
	public boolean acceptsArgCount(int nargs) {
		return nargs == 2 || nargs == 3;
	}

	/**
	 * @see AbstractFunction#evaluate(ParseLocation, QueryContext, XPathValue[])
	 */
	public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
		// A third argument that is present but empty is an error, while empty first or second
		// arguments are treated as empty strings.
		if((args.length == 3) && (args[2] == null))
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
				"invalid third argument to function substring-after: should be string");
		String needle = args[1] == null ? "" : args[1].asString();
		int needleLength = needle.length();
		String haystack = args[0] == null ? "" : args[0].asString();
		// An empty needle returns the whole haystack before any collation is looked up.
		if(needleLength == 0) {
			return new StringValue(haystack);
		}
		String result = "";
		Collator collator = SchemaValues.getCollator(args.length == 3 ? args[2] : null, context);
		if(collator == null) {
			// With no collator, the match is a plain indexOf. Example: haystack "tattoo" with
			// needle "tat" matches at 0, giving substring(3) = "too".
			int index = haystack.indexOf(needle);
			if(index != -1) {
				result = haystack.substring(index + needleLength);
			}
		} else {
			// With a collator, StringSearch finds the first collation-equal match. The match
			// length it reports is used, because under a collation it can differ from the needle's
			// length.
			StringSearch search = new StringSearch(needle, new StringCharacterIterator(haystack), (RuleBasedCollator) collator);
			int index = search.first();
			if(index != -1) {
				result = haystack.substring(index + search.getMatchLength());
			}
		}
		return new StringValue(result);
	}
	public boolean isNullPropagating() {
		return false;
	}
	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo(
			(short) 318,
			(short) 0);
	}
}
