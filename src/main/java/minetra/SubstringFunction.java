/*
 * Implements substring with 2 or 3 arguments. Positions are counted in Unicode code points and
 * turned into UTF-16 offsets with ICU's UTF16, so a surrogate pair is never split. A null string
 * gives "", while a null position or length throws. The start is 1-based, and starts at or before
 * 1 clamp to the beginning of the string.
 */
package minetra;

import com.ibm.icu.text.UTF16;
import com.minetra.error.MinetraException;

public class SubstringFunction extends AbstractFunction {

    @Override
    public boolean acceptsArgCount(int nargs) {
        return (nargs == 2 || nargs == 3);
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        if (args.length >= 2 && args[1] == null) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "invalid second argument to function substring: should be double");
        }
        if (args.length == 3 && args[2] == null) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "invalid third argument to function substring: should be double");
        }
        if (args[0] == null) {
            return new StringValue(""); // if str is null, we return ""
        }
        String str = args[0].asString();
        
        //Positions are counted in code points; convert them to 16-bit offsets.
        String result;
        int length32 = UTF16.countCodePoint(str); //the length of the string part in 32-bit system
        
        // Example: substring("hello", 2, 3) gives start32 = 1 and start = 1; end32 = 4 is under
        // the length 5, so the end offset is 4 and the result is "ell".
        int start32 = args[1].asInt() - 1;          // position is 1-based, should be 0-based
        // A start at or past the end gives "": "abc" with start 5 gives start32 = 4, which is not
        // below 3.
        if (start32 < length32) {
            int start;
            // Only the offset is clamped; end32 still uses the unclamped start32. So ("hello", 0,
            // 3) gives start32 = -1 and end32 = 2, and the result is "he".
            if (start32 <= 0)  {
                start = 0;
            }
            else  {
                start = UTF16.findOffsetFromCodePoint(str, start32);
            }

            if (args.length == 3) {
                int len32 = args[2].asInt();                    // length       
                int end32 = start32 + len32;                    // ending position in 32bit addressing system                             
                // A zero or negative length, or an end at or before the start, gives "".
                if (end32 <= 0 || end32 <= start32) {
                    result = "";
                }
                else if (end32 >= length32) {
                    result = str.substring(start);
                }
                else {
                    int end = UTF16.findOffsetFromCodePoint(str, end32);
                    result = str.substring(start, end);
                }
            }
            else {
                result = str.substring(start);
            }
        }
        else {
            result = "";
        }
        
        
        return new StringValue(result);
        
    } 

    @Override
    public boolean isNullPropagating() {
        return false;
    }

    @Override
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 318, (short) 0);
    }
}
