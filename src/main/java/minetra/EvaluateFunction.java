package minetra;

import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.util.Iterator;

public class EvaluateFunction implements FunctionDefinition {
    public EvaluateFunction() {
    }
    
    /**
     * first and ifo are not used. All the work starts in the result's constructor.
     */
    public SequenceResult evaluate(ParseLocation ifo, QueryContext ctx, boolean first, ExpressionBase[] argv) {
        return new MinetraEvaluateResult(ctx, argv);
    }
    
    public boolean acceptsArgCount(int argc) {
        return(argc==1);
    }
    
    class MinetraEvaluateResult extends SequenceResult {
        private ExpressionBase argument;
        private int line;
        private SequenceResult sourceResult;
        private Iterator<? extends MinetraXQueryValueIf> queryResults;
        
        /**
         * Evaluates the argument eagerly and runs its string value as an XQuery against the
         * context's query target. Only the first item of the argument is used. An empty argument
         * raises error 3902, reporting the argument's getSourceLine() value as the line.
         */
        public MinetraEvaluateResult(QueryContext context, ExpressionBase[] args) {
            super(context);
            line = args[0].getSourceLine();
            argument = args[0];
            sourceResult = argument.evaluate(context, true);
            XPathValue value = sourceResult.getValue();
            if (value == null) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line "+line+": empty sequence as argument in minetra:evaluate call");
            }
            String query = value.asString();
            queryResults = context.getContextNode().executeXQuery(query, context.getTemporaryDocument());
        }
        
        /**
         * Streams the query results lazily, and null marks the end.
         */
        public XPathValue nextValue() {
            if (queryResults.hasNext()) {
                return (XPathValue) queryResults.next();
            }
            return null;
        }
        
        public int getFlags() {
            return 0;
        }
    }
    
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 350, (short) 1);
    }
}
