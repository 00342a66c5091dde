package minetra;

import com.minetra.error.MinetraException;

import java.util.ArrayList;

/**
 * fn:tokenize(string, pattern, flags?): the parts of the string between the matches of the
 * pattern; an empty string gives the empty sequence.
 */
public class TokenizeFunction implements FunctionDefinition {

	public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean ordered, ExpressionBase[] args) {
		return new TokenizeResult(context, args);
	}

	public boolean acceptsArgCount(int argc) {
		return argc == 2 || argc == 3;
	}

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 318, (short) 1);
	}

	class TokenizeResult extends SequenceResult {
		private ArrayList<String> tokens = new ArrayList<String>();
		private int index;

		public TokenizeResult(QueryContext context, ExpressionBase[] args) {
			super(context);
			XPathValue input = args[0].evaluate(context, true).getValue();
			XPathValue pattern = args[1].evaluate(context, true).getValue();
			if (pattern == null)
				throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "invalid second argument to function tokenize: should be string");
			String flags = "";
			if (args.length == 3) {
				XPathValue flagValue = args[2].evaluate(context, true).getValue();
				if (flagValue == null)
					throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "invalid third argument to function tokenize: should be string");
				flags = flagValue.asString();
			}
			String s = input == null ? "" : input.asString();
			String regex = pattern.asString();
			RegexMatcher matcher;
			try {
				matcher = new RegexMatcher(regex, flags);
			} catch (SyntaxException e) {
				throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Regular expression \"" + regex + "\": " + e.getMessage());
			}
			if (matcher.matches("", new MatchResult()))
				throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Regular expression \"" + regex + "\" in function tokenize matches the empty string");
			if (s.length() == 0) {
				return;
			}
			MatchResult match = new MatchResult();
			int start = 0;
			while (matcher.find(s, start, s.length(), match)) {
				tokens.add(s.substring(start, match.start(0)));
				start = match.end(0);
			}
			tokens.add(s.substring(start));
		}

		public XPathValue nextValue() {
			if (index >= tokens.size()) return null;
			return new StringValue(tokens.get(index++));
		}

		public int getFlags() {
			return 0;
		}
	}
}
