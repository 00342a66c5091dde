/*
 * Captures the values of a fixed list of variable slots as one ValueTuple. The result's first
 * nextValue call reads each slot from the QueryContext, in the order of the address array, and
 * returns the tuple. Every later call returns null.
 */
package minetra;

/**
 * TupleBinderExpression copies a set of variables to a ValueTuple
 */
 
public class TupleBinderExpression extends ExpressionBase 
{
    private int[] varAddresses;
        
    public TupleBinderExpression(ParseLocation info, int[] vars)
    {
        super(info);
        
        varAddresses = vars;
    }
    
    public SequenceResult evaluate(QueryContext context, 
                boolean ordered) 
    {
        return new TupleBinderResult(context, varAddresses);
    }

    class TupleBinderResult extends SequenceResult 
    {
        private final int[] varAddresses;
        private boolean consumed = false;
        
        public TupleBinderResult(QueryContext context, int[] varAddresses) 
        {
            super(context);
            
            this.varAddresses = varAddresses;
        }
        
        public XPathValue nextValue() 
        {
            // The tuple is produced only once, so every binder result yields exactly one item.
            if (consumed) 
                return null;
            
            Sequence[] bindings = 
                            new Sequence[varAddresses.length];
            
            // Slots are read on the first nextValue call, not in evaluate. Bindings changed
            // between those two calls are the ones captured, and every listed slot must be set by
            // then.
            for (int i = 0; i < bindings.length; ++i) 
                bindings[i] = context.getVariable(varAddresses[i]).copy();
            
            ValueTuple result = new ValueTuple(bindings);
            consumed = true;

            return result;
        }
        
        public int getFlags() {
            return 0;
        }
       
    }
    
    public SequenceTypeInfo
    resultType() {
        return SequenceTypeInfo.ANY;
    }

}
