package minetra;

import com.minetra.error.MinetraException;

public class SumFunction implements FunctionDefinition {
    
    /**
     * Sums the atomized values of the first argument; an empty sequence
     * yields the optional second argument or 0.
     * @param info
     * @param context
     * @param ordered
     * @param args
     * @return result 
     */
    public SequenceResult evaluate(ParseLocation info, QueryContext context,
            boolean ordered, ExpressionBase[] args) {
        SequenceResult result = args[0].evaluate(context, false).atomize();
        // The first value seeds the sum, so a one-item sequence is returned unchanged without any
        // addition.
        XPathValue sumList = result.nextValue();
        if (sumList == null) { // empty list
            // Without a second argument, an empty input sums to the integer 0.
            if (args.length < 2) {
                return new SingleValueResult(new IntegerValue(0L));
            }
            // test against optional 2nd argument
            final SequenceResult zeroResult = args[1].evaluate(context, false).atomize();
            final XPathValue zeroValue = zeroResult.nextValue();
            XPathValue spare = zeroResult.nextValue();
            if (spare != null) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "invalid second argument to sum: should be zero or one atomic values");
            }
            return new SingleValueResult(zeroValue);
        } else {
            XPathValue nextValue;
            while ((nextValue = result.nextValue()) != null) {
                // Values are added left to right, so 1, 2, 3 gives (1+2)+3.
                sumList = sumList.plus(nextValue);
            }
            return new SingleValueResult(sumList);
        }
    }

    public boolean acceptsArgCount(int argc) {
        return (argc == 1 || argc == 2);
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 450, (short) 0);
    }
}
