/*
 * Takes no arguments and returns the current date and time as a DateTimeValue, read from the
 * calendar that the query context supplies for a value found in the parse location's setting.
 */
package minetra;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CurrentDateTimeFunction extends AbstractFunction
{

    public boolean acceptsArgCount(int nargs)
    {
        return nargs == 0;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
    {
        final GregorianCalendar gc = context.getCalendar(info.getSetting().findValue(6));
        // Calendar months count from 0, hence the +1. Milliseconds are scaled by 1000000, the
        // factor to nanoseconds. ZONE_OFFSET in milliseconds divided by 60000 gives minutes, so
        // 3600000 becomes 60. The last flag is true only for a zero offset.
        return new DateTimeValue( gc.get(Calendar.YEAR), gc.get(Calendar.MONTH) + 1, gc.get(Calendar.DATE),
                gc.get(Calendar.HOUR_OF_DAY), gc.get(Calendar.MINUTE), gc.get(Calendar.SECOND), gc.get(Calendar.MILLISECOND)*1000000,
                gc.get(Calendar.ZONE_OFFSET) / 60000, true, gc.get(Calendar.ZONE_OFFSET) == 0);
    }

    public SequenceTypeInfo getSignature()
    {
        return new SequenceTypeInfo((short) 337, (short) 0);
    }
}

// end of file
