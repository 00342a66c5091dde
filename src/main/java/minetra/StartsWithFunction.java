package minetra;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.text.StringSearch;
import com.minetra.error.MinetraException;
import java.text.StringCharacterIterator;

/**
 * fn:starts-with(string, prefix, collation?).
 */
public class StartsWithFunction extends AbstractFunction {

	public boolean acceptsArgCount(int nrOfArgs) {
		return nrOfArgs == 2 || nrOfArgs == 3;
	}

	public XPathValue evaluate(ParseLocation fi, QueryContext context, XPathValue args[]) {
		// Like ends-with: a null collation is rejected, null strings count as empty strings.
		if (args.length == 3 && args[2] == null)
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
					"invalid third argument to function starts-with: should be string");
		String s1 = args[0] == null ? "" : args[0].asString();
		String s2 = args[1] == null ? "" : args[1].asString();
		if (s2.length() == 0)
			return BooleanValue.valueOf(true);
		if (s1.length() == 0)
			return BooleanValue.valueOf(false);
		Collator c = args.length == 3 ? SchemaValues.getCollator(args[2], context)
				: SchemaValues.getCollator(null, context);
		if (c == null) {
			return BooleanValue.valueOf(s1.startsWith(s2));
		}
		StringSearch search = new StringSearch(s2, new StringCharacterIterator(s1),
				(RuleBasedCollator) c);
		// With a collator, the first match must start at the beginning of s1.
		return BooleanValue.valueOf(search.first() == 0);
	}

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 301, (short) 0);
	}

	public boolean isNullPropagating() {
		return false;
	}
}
