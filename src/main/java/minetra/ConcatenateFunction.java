package minetra;

public class ConcatenateFunction implements FunctionDefinition {

    /**
     * Takes exactly two argument expressions and builds a sequence result over them, passing the
     * ordered flag through.
     */
    public boolean acceptsArgCount(int argc) {
        return argc == 2;
    }

    public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean ordered, ExpressionBase[] args) {
        return new SequenceExpression.SequenceResult(context, ordered, args);
    }

    public SequenceTypeInfo getSignature() {
        // Exactly one argument.
        return new SequenceTypeInfo((short)350, (short)1);
    }
}
