/*
 * Holds an XML Schema date as year, month, day and an optional time zone, built either from fields
 * or by parsing text. Comparisons convert the other value with asDate and use compareValue,
 * throwing for types they do not accept. Arithmetic works on a copy, adding durations or, for date
 * minus date, building a day-time duration from the epoch difference. Conversions to date-time and
 * to the partial g* types keep the time-zone fields and drop or default the rest.
 */
package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

/**
 * <p> XML Schema implementation for a date (day, month and year) type.</p>
 */

public class XsdDate extends AbstractDateTimeValue {

    public XsdDate(int year, int month, int day, int timeZoneOffset,
            boolean hasTimeZone, boolean timeZoneZ) {
        super();
        // Only year 0 is checked here, and month and day are stored as given, without the
        // validation the text constructor applies.
        if (year == 0)
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                    "Invalid year value: the year 0 is prohibited.");
        this.year = year;
        this.month = month;
        this.day = day;
        this.timeZoneOffset = timeZoneOffset;
        this.hasTimeZone = hasTimeZone;
        this.timeZoneZ = timeZoneZ;
    }

    public XsdDate(String str) {
        super();
        int len = str.length();
        // parseDate returns the index where the date part ends, and the time zone is parsed from
        // there to the end of the text. Validation runs only after both parts are read.
        int end = parseDate(str, 0, len);
        parseTimeZone(str, end, len);
        validateYear();
        validateMonth();
        validateDay();
        validateTimeZone();
    }

    public short getNodeType() {
        // Node type and type code are the same value, and it is the one the comparisons below test
        // for.
        return 339;
    }

    public short getTypeCode() {
        return 339;
    }

    public String toString() {
        StringBuffer result = new StringBuffer(30);
        // Formats the fields as stored, without time-zone normalization, and adds the zone only
        // when one was given.
        XsdDate copied = (XsdDate) copy();
        // no normalize here
        result.append(formatYear(copied.getYear())).append('-').append(
                formatTwoDigits(copied.getMonth())).append('-').append(
                formatTwoDigits(copied.getDay()));
        if (hasTimeZone)
            result.append(formatTimeZone());
        return result.toString();
    }

    public String lexicalForm() {
        // Normalizes a copy so this value stays unchanged, and the result never carries a time
        // zone.
        XsdDate copied = (XsdDate) copy();
        // normalize in time zone
        copied.normalize();
        String result = "";
        // date: yyyy-MM-dd
        result += formatYear(copied.getYear()) + "-"
                + formatTwoDigits(copied.getMonth()) + "-"
                + formatTwoDigits(copied.getDay());
        return result;
    }

    public DateTimeValue asDateTime() {
        // The time of day is set to midnight with zero fractional seconds, and the zone fields
        // carry over.
        return new DateTimeValue(year, month, day, 0, 0, 0, 0, timeZoneOffset,
                hasTimeZone, timeZoneZ);
    }

    public XsdDate asDate() {
        // Returns this same object, not a copy.
        return this;
    }

    public GDayValue asGDay() {
        return new GDayValue(day, timeZoneOffset, hasTimeZone, timeZoneZ);
    }

    public GMonthDayValue asGMonthDay() {
        return new GMonthDayValue(month, day, timeZoneOffset, hasTimeZone,
                timeZoneZ);
    }

    public GMonthValue asGMonth() {
        return new GMonthValue(month, timeZoneOffset, hasTimeZone, timeZoneZ);
    }

    public GYearMonthValue asGYearMonth() {
        return new GYearMonthValue(year, month, timeZoneOffset, hasTimeZone,
                timeZoneZ);
    }

    public GYearValue asGYear() {
        return new GYearValue(year, timeZoneOffset, hasTimeZone, timeZoneZ);
    }

    /**
     * Compares to another XPathValue. Compare fails if the other value is not
     * also a date value.
     */
    public int compareWith(XPathValue other, Collator collator) {
        short type = other.getTypeCode();
        // compareWith accepts only the date code 339, unlike the boolean comparisons below, which
        // also accept codes 347 and 349 through asDate.
        if (type == 339) {
            XsdDate date = other.asDate();
            return compareValue(date);
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                "Comparison on uncomparable types " + getTypeName() + " and "
                        + other.getTypeName());
    }

    public boolean equalTo(XPathValue other, Collator collator) {
        short type = other.getTypeCode();
        if (type == 339 || type == 347
                || type == 349) {
            XsdDate date = other.asDate();
            return compareValue(date) == 0;
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                "Comparison on uncomparable types " + getTypeName() + " and "
                        + other.getTypeName());
    }

    public boolean notEqualTo(XPathValue other, Collator collator) {
        // Throws for the same incompatible types as equalTo.
        return !equalTo(other, collator);
    }

    public boolean greaterThan(XPathValue other, Collator collator) {
        short type = other.getTypeCode();
        if (type == 339 || type == 347
                || type == 349) {
            XsdDate date = other.asDate();
            return compareValue(date) > 0;
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                "Comparison on uncomparable types " + getTypeName() + " and "
                        + other.getTypeName());
    }

    public boolean notLessThan(XPathValue other, Collator collator) {
        short type = other.getTypeCode();
        if (type == 339 || type == 347
                || type == 349) {
            XsdDate date = other.asDate();
            return compareValue(date) >= 0;
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                "Comparison on uncomparable types " + getTypeName() + " and "
                        + other.getTypeName());
    }

    public boolean lessThan(XPathValue other, Collator collator) {
        short type = other.getTypeCode();
        if (type == 339 || type == 347
                || type == 349) {
            XsdDate date = other.asDate();
            return compareValue(date) < 0;
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                "Comparison on uncomparable types " + getTypeName() + " and "
                        + other.getTypeName());
    }

    public boolean notGreaterThan(XPathValue other, Collator collator) {
        short type = other.getTypeCode();
        if (type == 339 || type == 347
                || type == 349) {
            XsdDate date = other.asDate();
            return compareValue(date) <= 0;
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                "Comparison on uncomparable types " + getTypeName() + " and "
                        + other.getTypeName());
    }

    public XPathValue plus(XPathValue other) {
        switch (other.getTypeCode()) {
        case 345: {
            YearMonthDurationValue ymd = other.asYearMonthDuration();
            // Adding is done on a copy so this date is unchanged, and any codes other than the two
            // duration codes throw below.
            return copy().plus(ymd);
        }
        case 346: {
            DayTimeDuration dtd = other.asDayTimeDuration();
            return copy().plus(dtd);
        }
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                "Plus on imcompatible types " + getTypeName() + " and "
                        + other.getTypeName());
    }

    public XPathValue minus(XPathValue other) {
        switch (other.getTypeCode()) {
        // Date minus date gives a DayTimeDuration: the epoch millis of both dates supply whole
        // seconds and the nanosecond fields supply the remainder.
        case 339: {
            long t1 = toEpochMillis();
            AbstractDateTimeValue dt = other.asDate();
            long t2 = dt.toEpochMillis();
            // Integer division truncates the millisecond difference toward zero.
            long resultSeconds = (t1 - t2) / 1000;
            int resultNanoSeconds = nanoSecond - dt.getNanoSecond();
            // Makes seconds and nanoseconds share a sign: 5 s with -200000000 ns becomes 4 s and
            // 800000000 ns, and -5 s with 200000000 ns becomes -4 s and -800000000 ns.
            if (resultSeconds > 0 && resultNanoSeconds < 0) {
                resultSeconds -= 1;
                resultNanoSeconds = 1000 * 1000 * 1000 + resultNanoSeconds;
            } else if (resultSeconds < 0 && resultNanoSeconds > 0) {
                resultSeconds += 1;
                resultNanoSeconds -= 1000 * 1000 * 1000;
            }
            return new DayTimeDuration(resultSeconds, resultNanoSeconds);
        }
        case 345: {
            YearMonthDurationValue ymd = other.asYearMonthDuration();
            // Subtracting a duration is done by adding the negation of the duration's copy.
            return copy().plus(((DurationValue) ymd.copy())
                    .negate());
        }
        case 346: {
            DayTimeDuration dtd = other.asDayTimeDuration();
            return copy().plus(((DurationValue) dtd.copy())
                    .negate());
        }
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                "Minus on imcompatible types " + getTypeName() + " and "
                        + other.getTypeName());
    }

    public AbstractDateTimeValue copy() {
        // The copy is built from the six constructor fields, so it passes the year-0 check again.
        return new XsdDate(year, month, day, timeZoneOffset, hasTimeZone,
                timeZoneZ);
    }

    public String getTypeName() {
        return "xs:date";
    }
}
