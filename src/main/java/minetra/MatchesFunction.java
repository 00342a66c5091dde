/*
 * Evaluates the two- or three-argument regex match: the input string, the pattern, and optional
 * flags, giving a Boolean. A null input counts as the empty string, while a null pattern or null
 * flags raise a value error.
 */
package minetra;

import com.minetra.error.MinetraException;

public class MatchesFunction extends AbstractFunction {
    public boolean acceptsArgCount(int args) {
        return args == 2 || args == 3;
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301, (short) 0);
    }

    public boolean isNullPropagating() {
        return false;
    }

	public XPathValue evaluate(ParseLocation info, QueryContext context,
			XPathValue args[]) {
		// The second and third arguments may be null here, so they are rejected explicitly instead
		// of failing later in asString.
		if (args.length >= 2 && args[1] == null)
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
					"invalid second argument to function matches: should be string");
		if (args.length == 3 && args[2] == null)
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
					"invalid third argument to function matches: should be string");
		String string = args[0] != null ? args[0].asString() : "";
		String regex = args[1].asString();
		String flags = "";
		if (args.length == 3)
			flags = args[2].asString();
		MatchResult result = new MatchResult();
		try {
			RegexMatcher matcher = null;
			// When flags are absent or empty, the matcher receives the flag string "Q" instead of
			// an empty one. Non-empty flags pass through unchanged.
			if (flags.equals(""))
				matcher = new RegexMatcher(regex, "Q");
			else
				matcher = new RegexMatcher(regex, flags);
			boolean isMatch = matcher.matches(string, result);
			return BooleanValue.valueOf(isMatch);
		} catch (SyntaxException e) {
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, (new StringBuffer()).append(
					"Regular expression \"").append(regex).append("\": ")
					.append(e.getMessage()).toString());
		}
	}
	
}
