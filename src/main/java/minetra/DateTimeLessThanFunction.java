package minetra;

/**
 * Compares two date/time values and returns the result as a boolean
 */

public class DateTimeLessThanFunction  extends AbstractFunction {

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
        // Both arguments must have type code 337 before they are converted.
        checkArgType(args[0], (short) 337);
        checkArgType(args[1], (short) 337);
        DateTimeValue v1 = args[0].asDateTime();
        DateTimeValue v2 = args[1].asDateTime();
        // lessThan is this < v, so equal values return false.
        boolean result = v1.lessThan(v2, null);
        return BooleanValue.valueOf(result);
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301, (short) 0);
    }
}
