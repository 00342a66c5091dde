package minetra;

import java.math.BigDecimal;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

/**
 * An xdt:dayTimeDuration value; its type code is 346. Like the other durations it keeps its
 * fields in those of AbstractDateTimeValue: day, hour, minute, second and nanoSecond, with year and month
 * always zero.
 */
public class DayTimeDuration extends DurationValue {

    /**
     * Accepts forms such as "P1DT2H3M4.5S", "PT30M" or "-P2D"; a leading minus negates every field.
     */
    public DayTimeDuration(String s) {
        year = 0;
        month = 0;
        day = 0;
        int len = s.length();
        int start = 0;
        if (len == 0) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in duration in: " + s);
        }
        char c = s.charAt(start++);
        if (c != 'P' && c != '-') {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in duration in: " + s);
        }
        int negate = c == '-' ? -1 : 1;
        if (c == '-' && (start >= len || s.charAt(start++) != 'P')) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in duration in: " + s);
        }
        boolean designator = false;
        int timeStart = indexOfChar(s, start, len, 'T');
        int dateEnd = timeStart == -1 ? len : timeStart;
        int end = indexOfChar(s, start, dateEnd, 'D');
        if (end != -1) {
            day = negate * parseDigits(s, start, end);
            start = end + 1;
            designator = true;
        }
        if (start != dateEnd) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in duration in: " + s);
        }
        if (timeStart != -1) {
            start = timeStart + 1;
            boolean timeDesignator = false;
            end = indexOfChar(s, start, len, 'H');
            if (end != -1) {
                hour = negate * parseDigits(s, start, end);
                start = end + 1;
                timeDesignator = true;
            }
            end = indexOfChar(s, start, len, 'M');
            if (end != -1) {
                minute = negate * parseDigits(s, start, end);
                start = end + 1;
                timeDesignator = true;
            }
            end = indexOfChar(s, start, len, 'S');
            if (end != -1) {
                int point = indexOfChar(s, start, end, '.');
                if (point == -1) {
                    second = negate * parseDigits(s, start, end);
                } else {
                    second = negate * parseDigits(s, start, point);
                    nanoSecond = negate * parseFraction(s, point + 1, end);
                }
                start = end + 1;
                timeDesignator = true;
            }
            // A 'T' must be followed by at least one time field.
            if (!timeDesignator) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in duration in: " + s);
            }
            designator = true;
        }
        if (start != len || !designator) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in duration in: " + s);
        }
        carryOverflow();
    }

    public DayTimeDuration(int days, int hours, int minutes, int seconds, int fraction) {
        year = 0;
        month = 0;
        day = days;
        hour = hours;
        minute = minutes;
        second = seconds;
        nanoSecond = fraction;
    }

    /**
     * A duration of the given seconds and nanoseconds, both of the same sign, split into days,
     * hours, minutes and seconds.
     */
    public DayTimeDuration(long seconds, int nanoSeconds) {
        year = 0;
        month = 0;
        day = (int) (seconds / 86400);
        hour = (int) (seconds % 86400 / 3600);
        minute = (int) (seconds % 3600 / 60);
        second = (int) (seconds % 60);
        nanoSecond = nanoSeconds;
    }

    public short getNodeType() {
        return 346;
    }

    public short getValueType() {
        return 346;
    }

    public boolean matchesType(short requiredType) {
        return requiredType == 336
            || requiredType == 346
            || requiredType == 350
            || requiredType == 349
            || requiredType == 348;
    }

    public String getTypeName() {
        return "xdt:dayTimeDuration";
    }

    /**
     * Zero components are left out; a zero duration is written as PT0S.
     */
    public String toString() {
        if (day == 0 && hour == 0 && minute == 0 && second == 0 && nanoSecond == 0) {
            return "PT0S";
        }
        StringBuffer result = new StringBuffer(30);
        if (day < 0 || hour < 0 || minute < 0 || second < 0 || nanoSecond < 0) {
            result.append('-');
        }
        result.append('P');
        if (day != 0) {
            result.append(absoluteValue(day)).append('D');
        }
        if (hour != 0 || minute != 0 || second != 0 || nanoSecond != 0) {
            result.append('T');
            if (hour != 0) {
                result.append(absoluteValue(hour)).append('H');
            }
            if (minute != 0) {
                result.append(absoluteValue(minute)).append('M');
            }
            if (second != 0 || nanoSecond != 0) {
                result.append(absoluteValue(second));
                String fraction = formatFraction(absoluteValue(nanoSecond));
                if (!fraction.equals("")) {
                    result.append('.').append(fraction);
                }
                result.append('S');
            }
        }
        return result.toString();
    }

    public Duration asDuration() {
        return new Duration(0, 0, day, hour, minute, second, nanoSecond);
    }

    public YearMonthDurationValue asYearMonthDuration() {
        return new YearMonthDurationValue(0, 0);
    }

    public DayTimeDuration asDayTimeDuration() {
        return this;
    }

    /**
     * The whole seconds of this duration, without the fraction.
     */
    private long totalSeconds() {
        return ((day * 24L + hour) * 60L + minute) * 60L + second;
    }

    private void checkComparable(XPathValue v) {
        short type = v.getTypeCode();
        if (type != 346 && type != 347 && type != 349) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " + getTypeName() + " and " + v.getTypeName());
        }
    }

    public int compareWith(XPathValue v, Collator collator) {
        if (v.getTypeCode() != 346) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " + getTypeName() + " and " + v.getTypeName());
        }
        return compareValue(v.asDayTimeDuration());
    }

    public boolean equalTo(XPathValue v, Collator collator) {
        checkComparable(v);
        return compareValue(v.asDayTimeDuration()) == 0;
    }

    public boolean notEqualTo(XPathValue v, Collator collator) {
        return !equalTo(v, collator);
    }

    public boolean greaterThan(XPathValue v, Collator collator) {
        checkComparable(v);
        return compareValue(v.asDayTimeDuration()) > 0;
    }

    public boolean notLessThan(XPathValue v, Collator collator) {
        checkComparable(v);
        return compareValue(v.asDayTimeDuration()) >= 0;
    }

    public boolean lessThan(XPathValue v, Collator collator) {
        checkComparable(v);
        return compareValue(v.asDayTimeDuration()) < 0;
    }

    public boolean notGreaterThan(XPathValue v, Collator collator) {
        checkComparable(v);
        return compareValue(v.asDayTimeDuration()) <= 0;
    }

    public XPathValue plus(XPathValue v) {
        switch (v.getTypeCode()) {
            case 337:
            case 338:
            case 339:
                // A date or time adds the duration to itself.
                return v.plus(this);
            case 346:
                return copy().add(v.asDayTimeDuration());
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Plus on imcompatible types " + getTypeName() + " and " + v.getTypeName());
        }
    }

    public XPathValue minus(XPathValue v) {
        switch (v.getTypeCode()) {
            case 346:
                return copy().add(((DurationValue) v.asDayTimeDuration().copy()).negate());
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Minus on imcompatible types " + getTypeName() + " and " + v.getTypeName());
        }
    }

    public XPathValue multipliedBy(XPathValue v) {
        switch (v.getValueType()) {
            case 302:
            case 303:
            case 304:
            case 305:
            case 347:
            case 349:
                return multiplyBy(v.asDouble(), false);
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Multiply on imcompatible types " + getTypeName() + " and " + v.getTypeName());
        }
    }

    public XPathValue dividedBy(XPathValue v) {
        switch (v.getValueType()) {
            case 302:
            case 303:
            case 304:
            case 305:
            case 347:
            case 349:
                return multiplyBy(v.asDouble(), true);
            case 346:
                // Duration divided by duration gives a decimal ratio.
                return new DecimalValue(asDecimal().divide(v.asDecimal(), 100, BigDecimal.ROUND_HALF_UP));
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Div on imcompatible types " + getTypeName() + " and " + v.getTypeName());
        }
    }

    /**
     * A new duration of this one times (or divided by) the number, to the nearest nanosecond.
     */
    private DayTimeDuration multiplyBy(double factor, boolean divide) {
        BigDecimal total = BigDecimal.valueOf(totalSeconds()).add(BigDecimal.valueOf(nanoSecond, 9));
        total = divide ? total.divide(BigDecimal.valueOf(factor), 9, BigDecimal.ROUND_HALF_UP)
                : total.multiply(BigDecimal.valueOf(factor)).setScale(9, BigDecimal.ROUND_HALF_UP);
        long whole = total.longValue();
        int nanos = total.subtract(BigDecimal.valueOf(whole)).movePointRight(9).intValue();
        return new DayTimeDuration(whole, nanos);
    }

    public AbstractDateTimeValue copy() {
        return new DayTimeDuration(day, hour, minute, second, nanoSecond);
    }

    /**
     * Carries overflow upward: nanoseconds into seconds, then 60, 60 and 24; days are not carried
     * into months.
     */
    public void carryOverflow() {
        long total = totalSeconds() + nanoSecond / 1000000000;
        int nanos = nanoSecond % 1000000000;
        if (total > 0 && nanos < 0) {
            total -= 1;
            nanos += 1000000000;
        } else if (total < 0 && nanos > 0) {
            total += 1;
            nanos -= 1000000000;
        }
        day = (int) (total / 86400);
        hour = (int) (total % 86400 / 3600);
        minute = (int) (total % 3600 / 60);
        second = (int) (total % 60);
        nanoSecond = nanos;
    }
}
