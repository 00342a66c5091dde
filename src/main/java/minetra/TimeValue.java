/*
 * An xs:time value, built either from separate fields or by parsing a string, with each field
 * range-checked after parsing. It prints itself as is or normalized, and compares with other
 * values of type code 338. The equality and ordering tests also accept codes 347 and 349 through
 * asTime. It adds and subtracts day-time durations and subtracts times, always working on copies
 * so the receiver stays unchanged.
 */
package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

public class TimeValue extends AbstractDateTimeValue {

    public TimeValue(int hours, int minutes, int seconds, int nanoSeconds, int offsetMinutes, boolean hasTimeZone, boolean timeZoneZ) {
        hour = hours;
        minute = minutes;
        second = seconds;
        nanoSecond = nanoSeconds;
        timeZoneOffset = offsetMinutes;
        this.hasTimeZone = hasTimeZone;
        this.timeZoneZ = timeZoneZ;
    }

    /**
     * The whole string is parsed from offset 0, then hour, minute, second, fraction and time zone
     * are checked in that order.
     */
    public TimeValue(String s) {
        final int offset = 0;
        final int len = s.length();
        parseTime(s, offset, len);
        validateHour();
        validateMinute();
        validateSecond();
        validateNanoSecond();
        validateTimeZone();
    }    

    public short getNodeType() {
        return 338;
    }

    public short getTypeCode() {
        return 338;
    }

    /**
     * Prints the stored fields without normalizing. The fractional part is added only when
     * formatFraction returns a non-empty string, and the time zone is added only when one is
     * present.
     */
    public String toString() {
        final StringBuffer result = new StringBuffer(30);
        final TimeValue copied = (TimeValue) this.copy();
        final String fractionalDigits = formatFraction(copied.getNanoSecond());
        
        result.append(formatTwoDigits(copied.getHour())).append(':').append(formatTwoDigits(copied.getMinute())).append(':').append(formatTwoDigits(copied.getSecond()));

        if (!fractionalDigits.equals("")) { // then fractional seconds are used
            result.append('.').append(fractionalDigits);
        }

        if (hasTimeZone) {
            result.append(formatTimeZone());
        }
        return result.toString();
    }

    public String lexicalForm() {
        final StringBuffer result = new StringBuffer(30);

        final TimeValue copied = (TimeValue) this.copy();
        // Normalizes a copy so that this value stays unchanged. Unlike toString, the result has no
        // time zone.
        copied.normalize();

        final String fractionalDigits = formatFraction(copied.getNanoSecond());

        result.append(formatTwoDigits(copied.getHour())).append(':').append(formatTwoDigits(copied.getMinute())).append(':').append(formatTwoDigits(copied.getSecond()));

        if (!fractionalDigits.equals("")) { // then fractional seconds are used
            result.append('.').append(fractionalDigits);
        }
        return result.toString();
    }

    /**
     * The date parts come from the current clock in UTC, so the result depends on the day the call
     * is made.
     */
    public DateTimeValue toUtcDateTime() {
        final GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeZone(new SimpleTimeZone(0, "UTC"));
        return new DateTimeValue(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), hour, minute, second, nanoSecond, timeZoneOffset, hasTimeZone, timeZoneZ);
    }

    public TimeValue asTime() {
        return this;
    }

    /**
     * Only type 338 can be ordered here, while the boolean comparisons below also accept 347 and
     * 349.
     */
    public int compareWith(XPathValue compared, Collator collator) {
        final short comparedTypeCode = compared.getTypeCode();
        if (comparedTypeCode == 338) {
            final TimeValue time = compared.asTime();
            return compareValue(time);
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, new StringBuffer().append("Comparison on uncomparable types ").append(getTypeName()).append(" and ").append(compared.getTypeName()).toString());
    }

    public boolean equalTo(XPathValue compared, Collator collator) {
        final short comparedTypeCode = compared.getTypeCode();
        if (comparedTypeCode == 338 || comparedTypeCode == 347 || comparedTypeCode == 349) {
            final TimeValue time = compared.asTime();
            return compareValue(time) == 0;
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, new StringBuffer().append("Comparison on uncomparable types ").append(getTypeName()).append(" and ").append(compared.getTypeName()).toString());
    }

    /**
     * Negates equalTo, so it throws for the same unsupported types.
     */
    public boolean notEqualTo(XPathValue compared, Collator collator) {
        return !this.equalTo(compared, collator);
    }

    public boolean greaterThan(XPathValue compared, Collator collator) {
        final short comparedTypeCode = compared.getTypeCode();
        if (comparedTypeCode == 338 || comparedTypeCode == 347 || comparedTypeCode == 349) {
            final TimeValue time = compared.asTime();
            return compareValue(time) > 0;
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, new StringBuffer().append("Comparison on uncomparable types ").append(getTypeName()).append(" and ").append(compared.getTypeName()).toString());
    }

    public boolean notLessThan(XPathValue compared, Collator collator) {
        final short comparedTypeCode = compared.getTypeCode();
        if (comparedTypeCode == 338 || comparedTypeCode == 347 || comparedTypeCode == 349) {
            final TimeValue time = compared.asTime();
            return compareValue(time) >= 0;
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, new StringBuffer().append("Comparison on uncomparable types ").append(getTypeName()).append(" and ").append(compared.getTypeName()).toString());
    }

    public boolean lessThan(XPathValue compared, Collator collator) {
        final short comparedTypeCode = compared.getTypeCode();
        if (comparedTypeCode == 338 || comparedTypeCode == 347 || comparedTypeCode == 349) {
            final TimeValue time = compared.asTime();
            return compareValue(time) < 0;
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, new StringBuffer().append("Comparison on uncomparable types ").append(getTypeName()).append(" and ").append(compared.getTypeName()).toString());
    }

    public boolean notGreaterThan(XPathValue compared, Collator collator) {
        final short comparedTypeCode = compared.getTypeCode();
        if (comparedTypeCode == 338 || comparedTypeCode == 347 || comparedTypeCode == 349) {
            final TimeValue time = compared.asTime();
            return compareValue(time) <= 0;
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, new StringBuffer().append("Comparison on uncomparable types ").append(getTypeName()).append(" and ").append(compared.getTypeName()).toString());
    }

    /**
     * Only code 346 is accepted; the duration is added to a copy.
     */
    public XPathValue plus(XPathValue rhs) {
        // 346: daytimeduration
        switch (rhs.getTypeCode()) {
        case 346:
            final DayTimeDuration dtd = rhs.asDayTimeDuration();
            return copy().add(dtd);
        default:
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, new StringBuffer().append("Plus on imcompatible types ").append(getTypeName()).append(" and ").append(rhs.getTypeName()).toString());
        }
    }

    public XPathValue minus(XPathValue rhs) {       

        switch (rhs.getTypeCode()) {
        //338: time
        case 338:
            // Whole seconds come from the epoch-millisecond difference divided by 1000.
            // Nanoseconds come from the field difference and are borrowed across so both parts
            // have the same sign: 2 s with -200000000 ns becomes 1 s with 800000000 ns.
            final long t1 = this.toEpochMillis();
            final AbstractDateTimeValue dt = rhs.asTimeValue();
            final long t2 = dt.toEpochMillis();
            long resultSeconds = (t1 - t2) / 1000;

            int resultNanoSeconds = this.nanoSecond - dt.getNanoSecond();
            if (resultSeconds > 0 && resultNanoSeconds < 0) {
                resultSeconds--;
                resultNanoSeconds = 1000000000 + resultNanoSeconds;
            } else if (resultSeconds < 0 && resultNanoSeconds > 0) {
                resultSeconds++;
                resultNanoSeconds = resultNanoSeconds - 1000000000;
            }
           
            return new DayTimeDuration(resultSeconds, resultNanoSeconds);            
            // 346: daytimeduration
        case 346:
            final DayTimeDuration dtd = rhs.asDayTimeDuration();
            // Subtracting a duration adds a negated copy of it, so neither rhs nor this value is
            // modified.
            return copy().add(((DurationValue) dtd.copy()).negate());
        default:
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, new StringBuffer().append("Minus on imcompatible types ").append(getTypeName()).append(" and ").append(rhs.getTypeName()).toString());
        }
       
    }

    /**
     * Copies every field, including both time-zone flags.
     */
    public AbstractDateTimeValue copy() {
        return new TimeValue(hour, minute, second, nanoSecond, timeZoneOffset, hasTimeZone, timeZoneZ);
    }

    public String getTypeName() {
        return "xs:time";
    }
}
