package minetra;

/**
 * Returns a copy of the date-time argument.
 */
public class DateTimeConstructor extends AbstractFunction {

    public boolean acceptsArgCount(int count) {
        return count == 1;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        // Every field is copied, including the time zone flags. The result is a new value, not the
        // argument itself.
        DateTimeValue dateTime = args[0].asDateTime();
        return new DateTimeValue(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(), dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond(), dateTime.getNanoSecond(), dateTime.getTimeZoneOffset(), dateTime.getHasTimeZone(), dateTime.getTimeZoneZ());
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 337, (short) 0);
    }
}
