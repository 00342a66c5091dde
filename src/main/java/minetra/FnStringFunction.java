package minetra;

/**
 * Returns the string value of the argument, or the empty string for an empty argument
 */
public class FnStringFunction extends AbstractFunction {

    /**
     * Ask whether the function can be called with N arguments
     *
     * @param nargs the number of arguments in the function call (the arity)
     * @return true if the function can have this number of arguments
     */

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    /**
     * Evaluate the function.
     * @param f the function definition
     * @param c execution scope
     */

    public XPathValue evaluate(ParseLocation f, QueryContext c, XPathValue[] args) {
        // An empty argument gives the empty string; this is reachable because isNullPropagating
        // returns false.
        if (args[0] == null) {
            return new StringValue("");
        } else if (args[0].getTypeCode() == 331) {
            return new StringValue(args[0].toString());
        } else {
            return new StringValue(args[0].asString());
        }
    }

    /**
     * False means this function handles an empty argument itself, receiving null.
     */
    public boolean isNullPropagating() {
        return false;
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 318, (short) 0);
    }
}
