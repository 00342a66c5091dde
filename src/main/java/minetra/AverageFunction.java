package minetra;

/**
 * implementation for the average function.
 *
 */
public class AverageFunction implements FunctionDefinition {
    public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean ordered, ExpressionBase[] args)  {
        // An empty argument gives an empty result rather than 0. The sum starts from the first
        // value, as in sum, so durations average too: 1, 2 and 4 sum to 7, divided by a count of 3.
        SequenceResult valueResult = args[0].evaluate(context, false).atomize();
        int n = 0;
        XPathValue sum = null;

        XPathValue value;
        while ((value = valueResult.nextValue()) != null) {
            n++;
            sum = n == 1 ? value : sum.add(value);
        }

        if (n == 0) {
            return new SingleValueResult(null);
        } else {
            return new SingleValueResult(sum.divide(new IntegerValue(n)));
        }
    }

    public boolean acceptsArgCount(int count) {
        return (count == 1);
    }
    
    public SequenceTypeInfo getSignature() {     
        return new SequenceTypeInfo((short) 303, (short) 0);
    }    
}
