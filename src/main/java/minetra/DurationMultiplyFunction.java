package minetra;

/**
 * Implements multiplication of xs:dayTimeDuration by a numeric value
 */
public class DurationMultiplyFunction extends AbstractFunction {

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
     * @param c execution scope
     */

    public XPathValue evaluate(ParseLocation f, QueryContext c, XPathValue[] args) {
        // The duration and numeric argument types are checked before either is converted.
        checkArgType(args[0], (short) 346);
        checkArgType(args[1], (short) 304);
        DayTimeDuration v1 = args[0].asDayTimeDuration();
        // The numeric argument is wrapped in a new DecimalValue so multipliedBy receives a Value.
        DecimalValue v2 = new DecimalValue(args[1].asDecimal());
        return v1.multipliedBy(v2);
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 346, (short) 0);
    }
}
