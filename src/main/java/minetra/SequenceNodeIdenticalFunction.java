package minetra;

public class SequenceNodeIdenticalFunction implements FunctionDefinition {

    public SequenceResult evaluate(ParseLocation f, QueryContext c, boolean ordered, ExpressionBase[] args) {

        SequenceResult r1, r2;
        XPathValue v1, v2;

        // An empty first or second argument gives an empty result, not false.
        r1 = args[0].evaluate(c, true);
        v1 = r1.nextValue();
        if (v1 == null) {
            return new SingleValueResult(null);
        }

        r2 = args[1].evaluate(c, true);
        v2 = r2.nextValue();
        if (v2 == null) {
            return new SingleValueResult(null);
        }

        // Items are compared pairwise in order; the result is true only if both sequences end
        // together, so (1,2) against (1,2,3) is false.
        while (v1 != null && v1.equals(v2)) {
            v1 = r1.nextValue();
            v2 = r2.nextValue();
        }
        return new SingleValueResult(BooleanValue.valueOf(v1 == null && v2 == null));
    }

    /**
     * Ask whether the function can be called with N arguments
     *
     * @param nargs the number of arguments in the function call (the arity)
     * @return true if the function can have this number of arguments
     */
    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    /**
     * Get the static type signature of the function's result
     *
     * @return the result type
     */
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301, (short) 0);
    }
}
