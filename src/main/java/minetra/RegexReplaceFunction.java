/*
 * Implements replace(input, pattern, replacement): a null input counts as the empty string, while
 * a null pattern or replacement fails. Matches are taken left to right without overlapping, and
 * each is replaced by the replacement text with its $N group references filled in.
 */
package minetra;

import com.minetra.error.MinetraException;

public class RegexReplaceFunction extends AbstractFunction{
    public boolean acceptsArgCount(int nargs){
        return nargs == 3;
    }

    public XPathValue evaluate(ParseLocation c, QueryContext qc, XPathValue[] args){
        if (args[1] == null) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "invalid second argument to function replace: should be string");
        }
        if (args[2] == null) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "invalid third argument to function replace: should be string");
        }

        String regex = args[1].asString();
        RegexMatcher regexObject;
        try {
            regexObject = new RegexMatcher(regex, "Q");
        } catch (SyntaxException e) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Regular expression \"" + regex + "\": " + e.getMessage());
        }

        String src = args[0] == null?"":args[0].asString();

        int start = 0;
        int srclen = src.length();
        final MatchResult match = new MatchResult();
        StringBuffer result = new StringBuffer();

        String repl = args[2].asString();
        int repllen = repl.length();

        // Each pass copies the text between the previous match end and this match, then the
        // expanded replacement.
        while (regexObject.find(src, start, srclen, match)) {
            int matchstart = match.start(0);
            result.append(src.substring(start, matchstart));
            int p = 0;
            int t;
            int nGroups = match.groupCount();

            // A $ not followed by a digit is copied literally, so "a$b" stays as is. Digits after
            // $ are read greedily: "$12" means group 12, not group 1 followed by "2".
            while ( (t = repl.indexOf('$', p)) != -1 ) {
                result.append(repl.substring(p, t));
                p = t+1;
                char nc = p < repllen ? repl.charAt(p) : 0;

                if(nc < '0' || nc > '9') {
                    //No number after $: $ is treated as usual char
                    result.append('$');
                    continue;
                }

                //Read non-negative integer following $
                int gnr = 0;
                while(true) {
                    gnr = 10*gnr + (nc - '0');
                    if(++p == repllen) break;
                    nc = repl.charAt(p);
                    if(nc < '0' || nc > '9') break;
                }
                // A reference must be below match.groupCount(), otherwise the whole call fails.
                if(gnr >= nGroups) {
                    throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, 
                            "replace(): $" + gnr + " out of range");
                }
                result.append(match.group(gnr));
            }
            result.append(repl.substring(p));

            start = match.end(0);
            // An empty match would otherwise repeat at the same spot. For example, pattern "x*" on
            // "ab" matches empty at 0, so the replacement is emitted, 'a' is copied and the search
            // resumes at 1; at the end of the input the loop stops.
            if (start == matchstart) {
                //Do not match an empty string immediately after previous match:
                if (start < srclen)
                    result.append(src.charAt(start++));
                else
                    break;
            }
        }
        // Appends whatever follows the last match, or the whole input if nothing matched.
        result.append(src.substring(start));

        return new StringValue(result.toString());
    }

    /**
     * Returning false means evaluate sees null arguments and handles them itself.
     */
    public boolean isNullPropagating() {
        return false;
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 318, (short) 0);
    }

}
