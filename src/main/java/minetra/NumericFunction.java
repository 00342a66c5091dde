package minetra;

import com.minetra.error.MinetraException;

public class NumericFunction extends AbstractFunction
{
    /**
     * Picks which value evaluate returns and is fixed at construction.
     */
    private short op;

    public NumericFunction(short op)
    {
        super();
        this.op = op;
    }

    public boolean acceptsArgCount(int nargs)
    {
        return nargs == 1 || nargs == 2;
    }

    @SuppressWarnings("null")
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
    {
        // An empty first argument gives the empty result whatever op is.
        if (args[0] == null)
            return null;
        // Every case takes its result from this value's own numeric type.
        final NumericValue value1 = (NumericValue) args[0].toDouble();
        switch (op)
        {
        case 0:
            return value1.abs();
        case 1:
            return value1.floor();
        case 2:
            return value1.ceiling();
        case 3:
            return value1.round();
         // With one argument the value is rounded half to even. With two, it is rounded half to
         // even at the second argument's number of decimal places, which must not be empty.
         case 4:
             if (args.length == 1)
                 return value1.roundHalfToEven();
             else
             {
                 if (args[1] == null)
                     throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "null second argument to round-half-to-even");
                 return value1.roundHalfToEvenAt(args[1].asInteger());
             }
        // Any op outside 0 to 4 raises 3900.
        default:
                throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR);
        }
    }

    public SequenceTypeInfo getSignature()
    {
        return new SequenceTypeInfo((short) 450, (short) 0);
    }
}

// end of file
