package minetra;

public class DataFunction 
        implements FunctionDefinition {

    /**
     * Evaluates the single argument with the caller's ordered flag and returns its items atomized.
     */
    public SequenceResult evaluate(ParseLocation info, 
            QueryContext context, boolean ordered, ExpressionBase[] args) {
        SequenceResult res = args[0].evaluate(context, ordered);
        
        // Atomize the argument's items
        
        res = res.atomize();
        
        return (SequenceResult) res;
    }

    public boolean acceptsArgCount(int argc) {
        return argc == 1;
    }
    
    public SequenceTypeInfo
    getSignature() {
      return new SequenceTypeInfo((short) 348, (short) 1);
    }

}
