package minetra;

/**
 * Converts the string value of the argument into an untyped atomic value
 */

public class UntypedAtomicConstructor extends AbstractFunction {


    /**
     * Ask whether the function can be called with N arguments
     * @param nargs the number of arguments in the function call (the arity)
     * @return true if the function can have this number of arguments
     */

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    /**
     * Evaluate the function.
     * @param f the function definition
     *@param context execution scope
     */

    public XPathValue evaluate(ParseLocation f, QueryContext context, XPathValue[] args) {
        // Only the argument's string value is kept; its original type is replaced by untyped
        // atomic.
        return new UntypedAtomicValue(args[0].asString());
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 347, (short) 0);
    }
}
