package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

public class Duration extends DurationValue
{

    /**
     * Parses forms such as "-P1Y2M3DT4H5M6.5S". Designators must come in Y, M, D, H, M, S order,
     * because each search starts after the previous match. A leading '-' makes every component
     * negative.
     */
    public Duration(String s)
    {
        years = 0;
        months = 0;
        days = 0;
        int length = s.length();
        int start = 0;
        char firstChar = s.charAt(start++);
        if(firstChar != 'P' && firstChar != '-')
            throw new MinetraException(3902, "Error in duration in: " + s);
        int sign = firstChar != '-' ? 1 : -1;
        if(firstChar == '-' && s.charAt(start++) != 'P')
            throw new MinetraException(3902, "Error in duration in: " + s);
        boolean atLeastOneValue = false;
        // Splitting at 'T' bounds the date searches. An 'M' before it means months and one after
        // it means minutes.
        int end = indexOfChar(s, start, length, 'T');
        if(end == -1)
            end = length;
        int t = indexOfChar(s, start, end, 'Y');
        if(t != -1)
        {
            years = sign * parseDigits(s, start, t);
            start = t + 1;
            atLeastOneValue = true;
        }
        t = indexOfChar(s, start, end, 'M');
        if(t != -1)
        {
            months = sign * parseDigits(s, start, t);
            start = t + 1;
            atLeastOneValue = true;
        }
        t = indexOfChar(s, start, end, 'D');
        if(t != -1)
        {
            days = sign * parseDigits(s, start, t);
            start = t + 1;
            atLeastOneValue = true;
        }
        // With no time part, the date designators must use up the whole string, so "P1Y2" is
        // rejected here.
        if(length == end && start != length)
            throw new MinetraException(3902, "Error in duration in: " + s);
        if(length != end)
        {
            // Steps past the 'T' itself.
            start++;
            t = indexOfChar(s, start, length, 'H');
            if(t != -1)
            {
                hours = sign * parseDigits(s, start, t);
                start = t + 1;
                atLeastOneValue = true;
            }
            t = indexOfChar(s, start, length, 'M');
            if(t != -1)
            {
                minutes = sign * parseDigits(s, start, t);
                start = t + 1;
                atLeastOneValue = true;
            }
            t = indexOfChar(s, start, length, 'S');
            if(t != -1)
            {
                int u = indexOfChar(s, start, t, '.');
                // A '.' before the 'S' splits whole seconds from the fraction, as in "6.5S".
                if(u > 0)
                {
                    seconds = sign * parseDigits(s, start, u);
                    fraction = sign * parseFraction(s, u + 1, t);
                } else
                {
                    seconds = sign * parseDigits(s, start, t);
                }
                start = t + 1;
                atLeastOneValue = true;
            }
            // the time part must be fully consumed and must not be empty after 'T'
            if(start != length || s.charAt(start - 1) == 'T')
                throw new MinetraException(3902, "Error in duration in: " + s);
        }
        // Rejects "P" and "-P", which name no component.
        if(!atLeastOneValue)
            throw new MinetraException(3902, "Error in duration in: " + s);
    }

    public Duration(int years, int months, int days, int hours, int minutes, int seconds, int fraction)
    {
        this.years = years;
        this.months = months;
        this.days = days;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
        this.fraction = fraction;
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
     * A single '-' is written if any component is negative. Zero components are left out. A
     * fraction with no whole seconds is written after "0.", with trailing zeros dropped.
     */
    public String toString()
    {
        StringBuffer s = new StringBuffer(30);
        if(years < 0 || months < 0 || days < 0 || hours < 0 || minutes < 0 || seconds < 0 || fraction < 0)
            s.append('-');
        s.append('P');
        if(years != 0)
        {
            s.append(formatNumber(years));
            s.append('Y');
        }
        if(months != 0)
        {
            s.append(formatNumber(months));
            s.append('M');
        }
        if(days != 0)
        {
            s.append(formatNumber(days));
            s.append('D');
        }
        if(hours != 0 || minutes != 0 || seconds != 0 || fraction != 0)
        {
            s.append('T');
            if(hours != 0)
            {
                s.append(formatNumber(hours));
                s.append('H');
            }
            if(minutes != 0)
            {
                s.append(formatNumber(minutes));
                s.append('M');
            }
            if(seconds != 0)
                s.append(formatNumber(seconds));
            if(fraction != 0)
            {
                if(seconds == 0)
                    s.append(0);
                s.append('.');
                s.append(removeTrailingZeros(formatNumber(fraction)));
            }
            if(seconds != 0 || fraction != 0)
                s.append('S');
        }
        return s.toString();
    }

    public Duration asDuration()
    {
        return this;
    }

    public YearMonthDurationValue asYearMonthDuration()
    {
        return new YearMonthDurationValue(years, months);
    }

    public DayTimeDuration asDayTimeDuration()
    {
        return new DayTimeDuration(days, hours, minutes, seconds, fraction);
    }

    /**
     * Only the three accepted type codes compare; any other type throws. Fields are compared as
     * stored, without normalizing, so one day and 24 hours are unequal. The collator is not used.
     */
    public boolean equalTo(XPathValue v, Collator c)
    {
        short tc = v.typeCode();
        if(tc != 336 && tc != 347 && tc != 349)
            throw new MinetraException(3902, "Comparison on uncomparable types " + getTypeName() + " and " + v.getTypeName());
        Duration d = v.asDuration();
        return years == d.getYears() && months == d.getMonths() && days == d.getDays() && hours == d.getHours() && minutes == d.getMinutes() && seconds == d.getSeconds() && fraction == d.getFraction();
    }

    public boolean notEqualTo(XPathValue v, Collator c)
    {
        return !equalTo(v, c);
    }

    public DateTimeValue2 copy()
    {
        return new Duration(years, months, days, hours, minutes, seconds, fraction);
    }

    public String getTypeName()
    {
        return "xs:duration";
    }

    /**
     * Carries overflow upward: 1,000,000,000 fraction units per second, then 60, 60, 24, then 30
     * days per month and 12 months per year. For example, 90 seconds becomes 1 minute 30 seconds,
     * and 45 days becomes 1 month 15 days. Java's % keeps the dividend's sign, so negative
     * components carry negatively.
     */
    public void normalize2()
    {
        long tmp = fraction / 0x3b9aca00L;
        fraction = (int)((long)fraction % 0x3b9aca00L);
        seconds = (int)((long)seconds + tmp);
        tmp = seconds / 60;
        seconds %= 60;
        minutes = (int)((long)minutes + tmp);
        tmp = minutes / 60;
        minutes %= 60;
        hours = (int)((long)hours + tmp);
        tmp = hours / 24;
        hours %= 24;
        // The compound assignment narrows the long sum back to int without a cast.
        days += tmp;
        tmp = days / 30;
        days %= 30;
        months = (int)((long)months + tmp);
        tmp = months / 12;
        months %= 12;
        years = (int)((long)years + tmp);
    }
}
