package minetra;

/**
 * Function body callable from FunctionCallExpr. It is handed the argument expressions themselves,
 * not their values.
 */
public interface FunctionDefinition {

    public SequenceResult evaluate(ParseLocation info,
            QueryContext context,
            boolean ordered,
            ExpressionBase[] args);

    /**
     * Whether the function can be called with nargs arguments.
     */
    public boolean acceptsArgCount(int nargs);

    // Get the signature of this function's return value.
    public SequenceTypeInfo getSignature();
}
