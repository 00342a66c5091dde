package minetra;

public class SubtractDateTimesFunction extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    /**
     * Takes two date-time arguments. An empty (null) argument gives an empty result instead of an
     * error.
     */
    public XPathValue evaluate(ParseLocation info,
            QueryContext context,
            XPathValue[] args
    ) {
        if (args[0] == null || args[1] == null) {
            return null;
        }
        checkArgType(args[0], (short) 337);
        checkArgType(args[1], (short) 337);
        DateTimeValue first = args[0].asDateTime();
        DateTimeValue second = args[1].asDateTime();
        // Subtracts in argument order: first minus second.
        return first.minus(second);
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 346, (short) 0);
    }
}
