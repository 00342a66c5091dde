package minetra;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Returns the current time of day, with zone offset.  The function takes no
 * arguments.
 */
public class CurrentTimeFunction extends AbstractFunction {
    
    public boolean acceptsArgCount(int nargs) { return nargs == 0; }
    
    public XPathValue evaluate(ParseLocation funcInfo, QueryContext evalCtx, XPathValue args[]) {
        // Milliseconds become nanoseconds, for example 250 ms gives 250000000. The zone offset in
        // milliseconds becomes minutes, for example 3600000 gives 60.
        GregorianCalendar gc = evalCtx.getCalendar(funcInfo.getSetting().findValue(6));
        // The time is flagged as UTC exactly when the zone offset is zero.
        return new TimeValue(gc.get(Calendar.HOUR_OF_DAY), // hour
                             gc.get(Calendar.MINUTE),      // minute
                             gc.get(Calendar.SECOND),      // second
                             gc.get(Calendar.MILLISECOND) * 1000000, // nanoseconds
                             gc.get(Calendar.ZONE_OFFSET) / (60 * 1000), // timezone in minutes
                             true,
                             gc.get(Calendar.ZONE_OFFSET) == 0 ); // is this a utc time?
    }
    
  public SequenceTypeInfo getSignature() {
	return new SequenceTypeInfo(
		(short) 338,
		(short) 0);
	}
}
