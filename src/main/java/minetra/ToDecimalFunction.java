package minetra;

import java.math.BigDecimal;

public class ToDecimalFunction extends AbstractFunction {
    public boolean acceptsArgCount(int arity) {
        return arity == 1;
    }

    public XPathValue evaluate(SettingSlot settings,
                                QueryContext context,
                                XPathValue[] args) {
        // A null argument yields null before the type check runs.
        if (args[0] == null)
            return null;
        checkArgType(args[0], (short) 346);
        
        DayTimeDuration o = args[0].asDayTimeDuration();
        // the result is negative if either part of the duration is negative
        String s = "";
        if (o.getWholePart()<0 || o.getFractionPart()<0) {
            s = "-";
        }
        // Fraction digits are appended as an integer. Whole part 5 with fraction -25 gives -5.25;
        // a fraction of 5 gives .5, not .05.
        return new DecimalValue(new BigDecimal(s + Math.abs(o.getWholePart()) + "." + Math.abs(o.getFractionPart())));
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 304, (short) 3);
    }
}
