/*
 * Builds the current date as an XsdDate from the context calendar. The month gets one added
 * because calendar months count from zero, and the zone offset goes from milliseconds to minutes,
 * so 3600000 becomes 60.
 */
package minetra;

import java.util.GregorianCalendar;

public class CurrentDateFunction extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return (nargs == 0);
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        GregorianCalendar gc = context.getCalendar(info.getSetting().findValue(6));
        return new XsdDate(gc.get(gc.YEAR), gc.get(gc.MONTH) + 1, gc.get(gc.DAY_OF_MONTH),
                gc.get(gc.ZONE_OFFSET) / (60 * 1000), true, (gc.get(gc.ZONE_OFFSET) == 0));
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 339, (short) 0);
    }

}
