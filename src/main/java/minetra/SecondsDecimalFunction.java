package minetra;

import java.math.BigDecimal;

public class SecondsDecimalFunction extends AbstractFunction {

    public boolean acceptsArgumentCount(int n) {
        return n == 1;
    }

    public XPathValue evaluate(SettingSlot bd, QueryContext context, XPathValue[] arguments) {
        // An empty argument gives an empty result.
        if (arguments[0] == null) {
            return null;
        }
        this.checkArgType(arguments[0], (short) 337);
        // The seconds are read after conversion to UTC.
        final DateTimeValue v = arguments[0].toUtcDateTime();

        return new DecimalValue(new BigDecimal(new StringBuffer().append("").append(v.getSecond()).append(".").append(v.getNanoSecond()).toString()));        

    }

    public SequenceTypeInfo getReturnType() {
        return new SequenceTypeInfo((short) 304, (short) 3);
    }
}
