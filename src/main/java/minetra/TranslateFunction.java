package minetra;

import com.ibm.icu.text.UTF16;
import com.minetra.error.MinetraException;

import java.util.Arrays;

/**
 * Implements the XPath function translate(string, string, string) 
 */
public class TranslateFunction extends AbstractFunction {

	/** Default constructor */
	public TranslateFunction() {
		super();
	}

	/** {@inheritDoc} */
	public boolean acceptsArgCount(int nargs) {
		return (nargs == 3);
	}

	/**
	 * Evaluates function in given context with given evaluated arguments 
	 * and returns result value of expression.
	 *
	 * <p>
	 * XPath 1.0 details:
	 *	<br>
	 * <code>string:translate(string, string, string)</code>
	 *	<br>
	 * Returns the first argument string with occurrences of characters in 
	 * the second argument string replaced by the character at the 
	 * corresponding position in the third argument string. 
	 *	<br>
	 * For example, translate("bar","abc","ABC") returns the string BAr. 
	 * If there is a character in the second argument string with no 
	 * character at a corresponding position in the third argument string 
	 * (because the second argument string is longer than the third argument 
	 * string), then occurrences of that character in the first argument
	 * string are removed. 
	 *	<br>
	 * For example, translate("--aaa--","abc-","ABC") returns "AAA". 
	 * If a character occurs more than once in the second argument string, 
	 * then the first occurrence determines the replacement character. 
	 * </p>
	 * <p>
	 * Unicode character data is handled per UTF-16 encoding; characters on
	 * supplementary planes are treated as a single character.</p>
	 *
	 * @param fInfo     function information
	 * @param context	evaluation context
	 * @param args		evaluated arguments
	 *
	 * @return result of call to function
	 */
	public XPathValue evaluate(ParseLocation fInfo, QueryContext context, XPathValue[] args) {
		// The second and third arguments are checked before the first, so a missing map or
		// replacement string fails with error 3902 even when the input is absent.
		if (args[1] == null) throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "invalid second argument to function translate: should be string");
		if (args[2] == null) throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "invalid third argument to function translate: should be string");
		// An absent input string gives "" rather than null.
		if (args[0] == null) return new StringValue("");
				
		String inval = (args[0]).asString();
		int inlen = inval.length();
		String map = (args[1]).asString();
		int maplen = map.length();
		String trans = (args[2]).asString();
		int translen = trans.length();
		// An empty map can replace nothing, so the first argument is returned as is, without
		// converting it to a string.
		if (maplen == 0) return args[0];

		// Find the code-point range of the map so the lookup table spans only min..max. For
		// example, "abc-" gives min 45 and max 99, a table of 55 slots. A wide spread, such as "a"
		// plus a supplementary character, makes a large table.
		int min = UTF16.charAt(map, 0);
		int max = min;
		int ch;
		for (int i = 0; i < maplen; i += UTF16.getCharCount(ch)) {
			ch = UTF16.charAt(map, i);
			if (ch < min) min = ch;
			if (ch > max) max = ch;
		}
		int[] replace = new int[max - min + 1];
		// -1 marks a code point not in the map, and -2 marks one to delete.
		Arrays.fill(replace, -1);
		int k = 0;
		for (int i = 0; i < maplen; i += UTF16.getCharCount(ch)) {
			ch = UTF16.charAt(map, i);
			int transCh;
			// k walks the replacement string by code points in step with i, so a surrogate pair on
			// either side counts as one position.
			if (k < translen) {
				transCh = UTF16.charAt(trans, k);
				k += UTF16.getCharCount(transCh);
			}
			else {
				// -2 means delete this character
				transCh = -2;
			}
			// the first occurrence in the map determines the replacement
			if (replace[ch - min] == -1) {
				replace[ch - min] = transCh;
			}
		}

		StringBuffer outval = new StringBuffer();

		// ch advances i by 1 or 2 chars, depending on whether a surrogate pair was read.
		for (int i = 0; i < inlen; i += UTF16.getCharCount(ch)) {
			ch = UTF16.charAt(inval, i);
			int transCh;
			if (ch < min || ch > max) 
				transCh = -1;		// not found
			else
				transCh = replace[ch - min];
			switch (transCh) {
				case -1:	// not found
					UTF16.append(outval, ch);
					break;
					
				case -2:	// delete this character
					break;
					
				default:	// replace this character
					UTF16.append(outval, transCh);
			}
		}
		return new StringValue(outval.toString());
	}

	/** {@inheritDoc} */
	public boolean isNullPropagating() {
		// Null arguments reach evaluate, which handles them itself.
		return false;
	}

	/** {@inheritDoc} */
	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 318, (short) 0);
	}
}
