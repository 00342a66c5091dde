package minetra;

import com.minetra.error.MinetraException;

import java.math.BigInteger;

/**
 * The class that implements the to function: it yields the xs:integer values
 * from the first argument to the second, counting down when the first is larger.
 */
public class IntegerRangeFunction implements FunctionDefinition
{

    /**
     * {@inheritDoc}
     */
    public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean ordered, ExpressionBase[] args)
    {
        return new ToResult(context,ordered,args);
    }

    /**
     * {@inheritDoc}
     */
    public boolean acceptsArgCount(int argc)
    {
        return argc == 2;
    }


    /**
     * {@inheritDoc}
     */
    public SequenceTypeInfo getSignature()
    {
        return new SequenceTypeInfo( (short) 305,(short)2);
    }

    /**
     * Yields the range lazily. direction starts as first.compareTo(last): 0 gives a single value,
     * -1 counts up, 1 counts down, and 2 marks an exhausted range.
     */
    class ToResult extends SequenceResult
    {
        private ExpressionBase[] args;
 
        private BigInteger first,last,current;
 
        private int direction;
 
        private BigInteger step;

        /**
         * Evaluates both bounds; each must yield exactly one value.
         *
         * @param context the evaluation context
         */
        public ToResult(QueryContext context, boolean ordered, ExpressionBase[] boundArgs)
        {
            super(context);
            args=boundArgs;
            SequenceResult firstBoundResult=null,lastBoundResult=null;

            // Both bounds are evaluated before either one is checked.
            firstBoundResult=args[0].evaluate(context, ordered);
            lastBoundResult=args[1].evaluate(context, ordered);
            
            XPathValue firstBoundValue=firstBoundResult.nextValue();
            if (firstBoundValue==null)
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"function to should be invoked with two xs:integer arguments: first argument invalid");
            // A bound with more than one item is rejected with the same error as an empty bound.
            if (firstBoundResult.nextValue()!=null)
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"function to should be invoked with two xs:integer arguments: first argument invalid");
                        
            XPathValue lastBoundValue=lastBoundResult.nextValue();
            if (lastBoundValue==null)
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"function to should be invoked with two xs:integer arguments: second argument invalid");
                        
            if (lastBoundResult.nextValue()!=null)
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"function to should be invoked with two xs:integer arguments: second argument invalid");
            first=firstBoundValue.asInteger();
            last=lastBoundValue.asInteger();
            // BigInteger.compareTo returns exactly -1, 0 or 1, and nextValue depends on that.
            direction=first.compareTo(last);
            current=first;
            step=new BigInteger("1");
        }

        /**
         * Returns the next integer of the range; direction 2 marks
         * an exhausted range.
         *
         * @return the next value, or null if no more values are available.
         */
        public XPathValue nextValue()
        {
            // Equal bounds yield the value once, so 5 to 5 gives just 5.
            if (direction==0)
            {
                direction=2;
                return new IntegerValue(current);
            }
            // Counting up, 2 to 4 yields 2, 3, 4 and then null.
            if (direction==-1)
            {
                if (current.compareTo(last)<=0)
                {
                    BigInteger result=current;
                    current=current.add(step);
                    return new IntegerValue(result);
                }
                direction=2;
                return null;    
            }
            // Counting down, 4 to 2 yields 4, 3, 2. BigInteger keeps the ends of the long range
            // from overflowing.
            if (direction==1)
            {
                if (current.compareTo(last)>=0)
                {
                    BigInteger result=current;
                    current=current.subtract(step);
                    return new IntegerValue(result);
                }
                direction=2;
                return null;    
            }
            // In state 2 the iterator keeps returning null on every further call.
            return null;
        }

        /**
         * Obtains flags for this result; none are set.
         */
        public int getFlags()
        {
            return 0;
        }
        
    }
}
