package minetra;

import java.math.BigDecimal;

public class SecondsFromDurationFunction extends AbstractFunction {
    public boolean acceptsArgCount(int arity) {
        return arity == 1;
    }

    public XPathValue evaluate(ParseLocation settings,
                                QueryContext context,
                                XPathValue[] args) {
        // A null argument yields null before the type check runs.
        if (args[0] == null)
            return null;
        checkArgType(args[0], (short) 346);
        
        DayTimeDuration o = args[0].asDayTimeDuration();
        // the result is negative if either part of the duration is negative
        String s = "";
        if (o.getSecond()<0 || o.getNanoSecond()<0) {
            s = "-";
        }
        // The nanoseconds are written as nine fraction digits: 5 s and 500000000 ns give 5.5.
        return new DecimalValue(new BigDecimal(s + Math.abs(o.getSecond()) + "." + String.valueOf(1000000000L + Math.abs(o.getNanoSecond())).substring(1)));
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 304, (short) 3);
    }
}
