package minetra;

/**
 * Returns a copy of an xs:gMonth value
 */
public class GMonthConstructor extends AbstractFunction {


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
     *@param c execution scope
     */

    public XPathValue evaluate(ParseLocation f, QueryContext c, XPathValue[] args) {
        GMonthValue query =args[0].asGMonth();
        // Builds a new value from the argument's month and time-zone fields, so the result is a
        // distinct object from the argument.
        return new GMonthValue(query.getMonth(), query.getTimeZoneOffset(), query.getHasTimeZone(), query.getTimeZoneZ());
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short)344, (short)0);
    }
}
