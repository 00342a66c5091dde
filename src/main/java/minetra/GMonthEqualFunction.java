package minetra;

/**
 * Equality comparison of two values
 */
public class GMonthEqualFunction extends AbstractFunction {
    public boolean acceptsArgCount(int nargs) {
        // Exactly two arguments are accepted.
        return nargs == 2;
    }

    /**
     * Evaluation method
     */
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        // Both arguments are type-checked before either is converted, so a bad second argument
        // fails before any comparison.
        checkArgType(args[0], (short) 344);
        checkArgType(args[1], (short) 344);
        GMonthValue v1 = args[0].asGMonth();
        GMonthValue v2 = args[1].asGMonth();
        boolean result = v1.equalTo(v2, null);
        return BooleanValue.valueOf(result);
    }

    /**
     * Return the type of this function
     */
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo(
                (short) 301,
                (short) 0);
    }
}
