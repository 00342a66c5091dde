/*
 * Parses and formats durations of the form -PnYnMnDTnHnMnS and keeps each component as its own
 * signed int. It also provides value equality and overflow normalisation. The string constructor
 * applies a leading minus to every component, and toString reverses this by writing one minus sign
 * followed by absolute values. equalTo converts the other operand with asDuration and compares all
 * seven components one by one. Values spread differently, such as PT60S and PT1M, are therefore
 * unequal unless carryOverflow has normalised them first.
 */
package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

public class Duration extends DurationValue
{

    /**
     * The date designators Y, M and D are searched only before any 'T', so the M in "PT5M" is read
     * as minutes, not months. Each search starts where the previous designator ended. For "-P1Y2M"
     * the sign is -1, giving year -1 and month -2.
     */
    public Duration(String s)
    {
        year = 0;
        month = 0;
        day = 0;
        int length = s.length();
        int start = 0;
        char firstChar = s.charAt(start++);
        if(firstChar != 'P' && firstChar != '-')
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in duration in: " + s);
        int sign = firstChar != '-' ? 1 : -1;
        if(firstChar == '-' && s.charAt(start++) != 'P')
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in duration in: " + s);
        boolean atLeastOneValue = false;
        int end = indexOfChar(s, start, length, 'T');
        if(end == -1)
            end = length;
        int t = indexOfChar(s, start, end, 'Y');
        if(t != -1)
        {
            year = sign * parseDigits(s, start, t);
            start = t + 1;
            atLeastOneValue = true;
        }
        t = indexOfChar(s, start, end, 'M');
        if(t != -1)
        {
            month = sign * parseDigits(s, start, t);
            start = t + 1;
            atLeastOneValue = true;
        }
        t = indexOfChar(s, start, end, 'D');
        if(t != -1)
        {
            day = sign * parseDigits(s, start, t);
            start = t + 1;
            atLeastOneValue = true;
        }
        // Without a time part, the date part must be consumed to the end, so trailing text such as
        // "P1Y2" is rejected.
        if(length == end && start != length)
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in duration in: " + s);
        if(length != end)
        {
            // Steps past the 'T' itself, which end pointed at.
            start++;
            t = indexOfChar(s, start, length, 'H');
            if(t != -1)
            {
                hour = sign * parseDigits(s, start, t);
                start = t + 1;
                atLeastOneValue = true;
            }
            t = indexOfChar(s, start, length, 'M');
            if(t != -1)
            {
                minute = sign * parseDigits(s, start, t);
                start = t + 1;
                atLeastOneValue = true;
            }
            t = indexOfChar(s, start, length, 'S');
            if(t != -1)
            {
                // A '.' between the seconds digits and 'S' splits whole seconds from the fraction,
                // and both parts get the sign.
                int u = indexOfChar(s, start, t, '.');
                if(u > 0)
                {
                    second = sign * parseDigits(s, start, u);
                    nanoSecond = sign * parseFraction(s, u + 1, t);
                } else
                {
                    second = sign * parseDigits(s, start, t);
                }
                start = t + 1;
                atLeastOneValue = true;
            }
            // the time part must be fully consumed and must not be empty after 'T'
            if(start != length || s.charAt(start - 1) == 'T')
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in duration in: " + s);
        }
        // Rejects forms with no component at all, such as "P" or "-P".
        if(!atLeastOneValue)
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in duration in: " + s);
    }

    /**
     * Stores the components unchanged, with no sign checks or normalisation. fraction goes into
     * nanoSecond.
     */
    public Duration(int years, int months, int days, int hours, int minutes, int seconds, int fraction)
    {
        this.year = years;
        this.month = months;
        this.day = days;
        this.hour = hours;
        this.minute = minutes;
        this.second = seconds;
        this.nanoSecond = fraction;
    }

    public short getNodeType()
    {
        return 336;
    }

    public short typeCode()
    {
        return 336;
    }

    /**
     * With year -1 and month -2 this writes "-P1Y2M". Zero components are left out, and the T
     * section appears only when some time component is non-zero. A fraction with zero seconds gets
     * a leading 0 before the point. If only 'P' was written, every component is zero and the
     * result is "PT0S".
     */
    public String toString()
    {
        StringBuffer s = new StringBuffer(30);
        if(year < 0 || month < 0 || day < 0 || hour < 0 || minute < 0 || second < 0 || nanoSecond < 0)
            s.append('-');
        s.append('P');
        if(year != 0)
        {
            s.append(formatNumber(year));
            s.append('Y');
        }
        if(month != 0)
        {
            s.append(formatNumber(month));
            s.append('M');
        }
        if(day != 0)
        {
            s.append(formatNumber(day));
            s.append('D');
        }
        if(hour != 0 || minute != 0 || second != 0 || nanoSecond != 0)
        {
            s.append('T');
            if(hour != 0)
            {
                s.append(formatNumber(hour));
                s.append('H');
            }
            if(minute != 0)
            {
                s.append(formatNumber(minute));
                s.append('M');
            }
            if(second != 0)
                s.append(formatNumber(second));
            if(nanoSecond != 0)
            {
                if(second == 0)
                    s.append(0);
                s.append('.');
                s.append(formatFraction(absoluteValue(nanoSecond)));
            }
            if(second != 0 || nanoSecond != 0)
                s.append('S');
        }
        return s.length() == 1 ? "PT0S" : s.toString();
    }

    /**
     * A component without its sign, which toString writes once in front.
     */
    private String formatNumber(int value)
    {
        return String.valueOf(absoluteValue(value));
    }

    public Duration asDuration()
    {
        return this;
    }

    /**
     * Keeps only year and month; the day and time components are dropped.
     */
    public YearMonthDurationValue asYearMonthDuration()
    {
        return new YearMonthDurationValue(year, month);
    }

    /**
     * Keeps day through nanoSecond; year and month are dropped.
     */
    public DayTimeDuration asDayTimeDuration()
    {
        return new DayTimeDuration(day, hour, minute, second, nanoSecond);
    }

    /**
     * Only type codes 336, 347 and 349 are accepted. Other operands are converted by their own
     * asDuration, which for AnySimpleTypeValue parses its text. The collator is not used.
     */
    public boolean equalTo(XPathValue v, Collator c)
    {
        short tc = v.typeCode();
        if(tc != 336 && tc != 347 && tc != 349)
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " + getTypeName() + " and " + v.getTypeName());
        Duration d = v.asDuration();
        return year == d.getYears() && month == d.getMonths() && day == d.getDays() && hour == d.getHours() && minute == d.getMinutes() && second == d.getSeconds() && nanoSecond == d.getFraction();
    }

    public boolean notEqualTo(XPathValue v, Collator c)
    {
        return !equalTo(v, c);
    }

    public AbstractDateTimeValue copy()
    {
        return new Duration(year, month, day, hour, minute, second, nanoSecond);
    }

    public String getTypeName()
    {
        return "xs:duration";
    }

    /**
     * Normalises upward in fixed steps. The nanoSecond quotient by the constant carries into
     * second, then 60 seconds make a minute, 60 minutes an hour, 24 hours a day, 30 days a month
     * and 12 months a year. For example, minute 130 becomes hour +2 and minute 10. Java integer
     * division truncates toward zero, so negative parts stay negative: second -70 becomes minute
     * -1 and second -10.
     */
    public void carryOverflow()
    {
        long tmp = nanoSecond / 0x3b9aca00L;
        nanoSecond = (int)((long)nanoSecond % 0x3b9aca00L);
        second = (int)((long)second + tmp);
        tmp = second / 60;
        second %= 60;
        minute = (int)((long)minute + tmp);
        tmp = minute / 60;
        minute %= 60;
        hour = (int)((long)hour + tmp);
        tmp = hour / 24;
        hour %= 24;
        day += tmp;
        tmp = day / 30;
        day %= 30;
        month = (int)((long)month + tmp);
        tmp = month / 12;
        month %= 12;
        year = (int)((long)year + tmp);
    }
}
