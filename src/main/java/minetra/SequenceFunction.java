package minetra;

public class SequenceFunction implements FunctionDefinition {

    /**
     * Takes exactly two argument expressions and builds a sequence result over them, passing the
     * ordered flag through.
     */
    public boolean acceptsArgCount(int argc) {
        return argc == 2;
    }

    public ResultSequence evaluate(FunctionInfo info, QueryContext context, boolean ordered, Expression2[] args) {
        ResultSequence res = new SequenceExpression.SequenceResult(context, ordered, args);
        return res;
    }

    public FunctionSignature getSignature() {
        // Exactly one argument.
        return new FunctionSignature((short)350, (short)1);
    }
}
