package minetra;

/**
 * Inserts the items of the third argument into the sequence of the first
 * argument, at the position given by the second argument.
 */
public class InsertBeforeFunction implements FunctionDefinition {
    public InsertBeforeFunction() {        
    }

    public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean ordered, ExpressionBase[] args) {
        return new InsertResult(context, ordered, args); 
    }

    public boolean acceptsArgCount(int count) {
        return (count == 3);
    }

    /**
     * Phases: 0 outputs the source before the position, 1 outputs inserted items, 2 outputs the
     * rest of the source, and 3 outputs inserted items after a source that ran out first.
     */
    class InsertResult extends SequenceResult {
        private ExpressionBase sourceArg, countArg, insertArg;
        private SequenceResult sourceResult, countResult, insertResult;
        private int remaining;
        private int phase;

        public InsertResult(QueryContext context, boolean ordered, ExpressionBase[] args) {
            super(context);
            
            sourceArg = args[0];
            countArg = args[1];
            insertArg = args[2];
                    
            sourceResult = sourceArg.evaluate(context, ordered);
            // The position is read once, at construction, while the inserted items are evaluated
            // only when they are first needed.
            countResult = countArg.evaluate(context, true);
            
            remaining = countResult.getValue().asInt();
            phase = 0;
        }
        
        public XPathValue nextValue() {            
            XPathValue value;           
            switch(phase) {
            case 0:
                // the source has not been output yet
                if(remaining <= 1) {
                    // we start outputting the items to be inserted
                    phase = 1;
                    insertResult = insertArg.evaluate(context, true);
                    return nextValue();
                } else {
                    remaining--;
                    value = sourceResult.nextValue();
                    if(value == null) {
                        // we can't fulfill the insert request either the last
                        // item if it was the last one, or the end of the
                        // source

                        // we start inserting regardless
                        phase = 3;
                        insertResult = insertArg.evaluate(context, true);
                        return insertResult.nextValue();
                    } else {
                        return value;
                    }
                }
                
            case 1:
                // the items to be inserted are returned
                value = insertResult.nextValue();
                if(value == null) {
                    // OK, we are done inserting and have to resume with the
                    // source
                    phase = 2;
                    return sourceResult.nextValue();
                } else {
                    return value;
                }
                
            case 2:
                // we are done inserting and have to return the rest
                // from the source
                return sourceResult.nextValue();
                
            case 3:
                // we can't fulfill the insert request either the last
                // item if it was the last one, or the end of the
                // source, so we do insert at the end of the source
                return insertResult.nextValue();
            
            default:
                // we are done
                return null;
            }        
        }
        
        public int getFlags() {
            return 0;
        }
    }
    
    public SequenceTypeInfo getSignature() {        
        return SequenceTypeInfo.ANY;       
    }
}
