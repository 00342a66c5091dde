package minetra;

import com.minetra.error.MinetraException;

/**
 * Builds a string that repeats the first argument as often as the second argument says.
 */

public class StringPadFunction extends AbstractFunction {

    /**
     * Ask whether the function can be called with N arguments
     * @param nargs the number of arguments in the function call (the arity)
     * @return true if the function can have this number of arguments
     */

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    /**
     * Evaluate the function.
     * @param f the function definition
     *@param c execution scope
     */

    public XPathValue evaluate(ParseLocation f, QueryContext c, XPathValue[] args) {
        String padString = args[0].asString();
        int padCount = args[1].asInt();
        // A negative count is an error; a count of zero gives the empty string.
        if (padCount < 0) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Negative count (" + padCount + ") in call to string-pad");
        }
        StringBuffer result = new StringBuffer();
        // The result is padString repeated padCount times: "ab" with 3 gives "ababab". An empty
        // padString gives the empty string for any count.
        for (int i=0; i<padCount; i++) {
            result.append(padString);
        }
        return new StringValue(result.toString());
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 318, (short) 0);
    }
}
