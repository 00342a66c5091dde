package minetra;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.text.StringSearch;
import com.minetra.error.MinetraException;
import java.text.StringCharacterIterator;

/**
 * fn:substring-before(string, search, collation?): the part of the string before the first
 * occurrence of search, the empty string when it does not occur.
 */
public class SubstringBeforeFunction extends AbstractFunction {

	public boolean acceptsArgCount(int nargs) {
		return nargs == 2 || nargs == 3;
	}

	public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
		if ((args.length == 3) && (args[2] == null))
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
				"invalid third argument to function substring-before: should be string");
		String needle = args[1] == null ? "" : args[1].asString();
		String haystack = args[0] == null ? "" : args[0].asString();
		if (needle.length() == 0) {
			return new StringValue("");
		}
		String result = "";
		Collator collator = SchemaValues.getCollator(args.length == 3 ? args[2] : null, context);
		int index;
		if (collator == null) {
			index = haystack.indexOf(needle);
		} else {
			StringSearch search = new StringSearch(needle, new StringCharacterIterator(haystack), (RuleBasedCollator) collator);
			index = search.first();
		}
		if (index != -1) {
			result = haystack.substring(0, index);
		}
		return new StringValue(result);
	}

	public boolean isNullPropagating() {
		return false;
	}

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 318, (short) 0);
	}
}
