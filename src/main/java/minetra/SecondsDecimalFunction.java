/*
 * Returns the seconds part of a dateTime as a decimal that includes the fractional nanoseconds. A
 * null argument gives null.
 */
package minetra;

import java.math.BigDecimal;

public class SecondsDecimalFunction extends AbstractFunction {

    public boolean acceptsArgCount(int n) {
        return n == 1;
    }

    public XPathValue evaluate(ParseLocation bd, QueryContext context, XPathValue[] arguments) {
        if (arguments[0] == null) {
            return null;
        }
        this.checkArgType(arguments[0], (short) 337);
        final DateTimeValue v = arguments[0].asDateTime();

        // For second 5 and nanoSecond 250000000, valueOf(250000000, 9) is 0.250000000, so the
        // result is 5.250000000.
        return new DecimalValue(BigDecimal.valueOf(v.getSecond()).add(BigDecimal.valueOf(v.getNanoSecond(), 9)));        

    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 304, (short) 3);
    }
}
