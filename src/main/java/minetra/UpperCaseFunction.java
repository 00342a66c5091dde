/*
 * Uppercases the string value of a single argument and returns it as a string value, giving an
 * empty string for a null argument.
 */
package minetra;

import java.util.Locale;

public class UpperCaseFunction extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        if (args[0] == null) {
            return new StringValue("");
        }
        // toUpperCase(Locale.ROOT) does not depend on the JVM default locale.
        return new StringValue(args[0].asString().toUpperCase(Locale.ROOT));
    }

    /**
     * Reports false because a null argument gives an empty string instead of null.
     */
    public boolean isNullPropagating() {
        return false;
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 318, (short) 0);
    }
}
