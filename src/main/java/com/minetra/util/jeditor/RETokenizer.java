/*
 * Splits text into typed tokens with the single Matcher RETypes builds for the input, one
 * capturing group per type in type order. nextToken advances the matcher and createToken names the
 * token after the first group that matched.
 */
package com.minetra.util.jeditor;

import java.util.regex.Matcher;

public class RETokenizer  {
	public RETokenizer(RETypes types, String input)  {
		this.types = types;
		matcher = types.getMatcher(input);
	}	

	public static class Token  {
		public String token;
		public String type;
		public int position;

		public Token(String token_, String type_, int position_)  {
			token = token_;
			type = type_;
			position = position_;
		}

		public String getText()  {
			return token;
		}

		public String getType()  {
			return type;
		}

		public int getPos()  {
			return position;
		}

		public String toString()  {
			return type + "(" + token + ", " + position + ")";
		}
	}	


	/**
	 * Group t maps to type index t-1; e.g. if group 2 matched, type 1's name is used. Returns null
	 * when no group captured text, which ends the caller's loop.
	 */
	public Token createToken(int pos)  {
		int ntypes = types.getTypeCount();
		for (int t=1; t<=ntypes; t++)  {
			String token = matcher.group(t);
			if (token != null)  {
				String type = types.getName(t-1);
				return new Token(token, type, pos);
			} // if
		} // for
		return null;
	}

	public Token nextToken()  {
		// Text between matches is skipped; the token position is the match start within the input
		// string.
		if (matcher.find())
			return createToken(matcher.start());
		else
			return null;
	}


	public RETypes types;
	public Matcher matcher;
}
