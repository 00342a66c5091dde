package minetra;

import java.nio.charset.StandardCharsets;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.UTF16;
import com.minetra.error.MinetraException;

/**
 * Implementation of the <b>escape-uri</b> function in the fn namespace.
 */
public class EscapeUriFunction extends AbstractFunction {

	/**
	 * Return true only if the number of arguments is 2
	 */
	public boolean acceptsArgCount(int nargs) {
		return (nargs == 2);
	}
	
	/**
	 * @see AbstractFunction#evaluate(ParseLocation, QueryContext, XPathValue[])
	 */
	public XPathValue evaluate(ParseLocation info, QueryContext context,
			XPathValue[] args) {
		if (args[0]==null) return new StringValue("");
		// Only two arguments are accepted, and args[1] is read below unconditionally.
		if (args.length==2) {
			if (args[1]==null) {
				throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, 
				"invalid second argument to function escape-uri: should be string");
			}
		}
		
		// escape the characters of the URI part
		StringBuffer result = new StringBuffer();
		String uriPart = args[0].asString();
		boolean escapeReserved = args[1].asBoolean(); 
		
		for(int i = 0; i < uriPart.length(); i++) {
			char c = uriPart.charAt(i);
			
			// check for escape characters ('%' with two following digits) 
			if (c=='%') {
				// A '%' followed by two letters or digits is copied. Any other '%' is escaped.
				if (i<uriPart.length()-2 && Character.isLetterOrDigit(uriPart.charAt(i+1)) && Character.isLetterOrDigit(uriPart.charAt(i+2))) {
					String esc = UTF16.valueOf(UCharacter.getCodePoint(c));
					result.append(esc);
				} else {
					result.append("%25");
				}
			} 
			else if (Character.isLetterOrDigit(c) || (c == '-') || (c == '_') || (c == '.') || (c == '!') || (c == '~') || (c == '*') || (c == '\'') || (c == '(') || (c == ')')) {
			result.append(""+c);			
			} else if (escapeReserved || (! ((c == ';') || (c == '/') || (c == '?') || 
					(c == ':') || (c == '@') || (c == '&')  || (c == '=') || 
					(c == '+') || (c == '$') || (c == ',')  || (c == '#') || 
					(c == '[') || (c == ']')))) {
				// Reserved characters reach this point only when escapeReserved is true. The hex
				// is upper case and at least two digits: '<' becomes %3C, a newline %0A. Letters
				// and digits outside ASCII pass unescaped.
				int codePoint = uriPart.codePointAt(i);
				i += Character.charCount(codePoint) - 1;
				byte[] utf8 = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8);
				for (int k = 0; k < utf8.length; k++) {
					int octet = utf8[k] & 0xFF;
					result.append(octet < 16 ? "%0" : "%").append(Integer.toHexString(octet).toUpperCase());
				}
			}else {
				result.append(""+c);
            }				
		}
		return new StringValue(result.toString());
	}
	
	/**
	 * @see AbstractFunction#isNullPropagating()
	 */
	public boolean isNullPropagating() {
		return false;
	}

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 318, (short) 0);
	}
}
