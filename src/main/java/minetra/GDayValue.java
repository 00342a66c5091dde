/*
 * Holds an xs:gDay value: a day of the month with an optional time zone, read from and written in
 * the "---DD" form. Parsing fills the day and time-zone fields inherited from
 * AbstractDateTimeValue and then validates them. Comparison accepts only three primitive type
 * codes and converts the other side with asGDay.
 */
package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

public class GDayValue extends AbstractDateTimeValue {

    /**
     * Builds the value from its parts without calling the validators; copy uses this constructor.
     */
    public GDayValue(int day, int timezone_hours, boolean hastimezone_hours,
            boolean z_timezone) {
        super();
        this.day = day;
        this.timeZoneOffset = timezone_hours;
        this.hasTimeZone = hastimezone_hours;
        this.timeZoneZ = z_timezone;
    }

    public GDayValue(String arg) {
        super();
        int idx = 0;
        int mx = arg.length();
        // Requires three leading hyphens followed by two day digits at positions 3 and 4. Anything
        // after position 5 must contain a time zone that indexOfSign can locate, or the value is
        // rejected. For example, "---07" gives day 7 with no time zone, and "---07+02:00" parses
        // the offset starting at position 5.
        if (arg.charAt(idx) == '-' && arg.charAt(idx + 1) == '-' && arg.charAt(idx + 2) == '-') {
            day = parseDigits(arg, idx + 3, idx + 5);
            if (mx > idx + 5) {
                int timeZoneIndex = indexOfSign(arg, idx + 5, mx);
                if (timeZoneIndex < 0) {
                    throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                            "Error in gday in: " + arg);
                }
                parseTimeZoneOffset(arg, timeZoneIndex, mx);
            }
        } else {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                    "Error in gday in: " + arg);
        }

        // Range checks run only here, after both the day and the time zone are set.
        this.validateDay();
        this.validateTimeZone();
    }

    public short getNodeType() {
        return 343;
    }
    public short getPrimitiveType() {
        return 343;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(30);
        // Writes the same "---" prefix that the parser requires, then the day and the
        // formatTimeZone suffix.
        sb.append("---");
        sb.append(formatTwoDigits(day));
        sb.append(formatTimeZone());

        return sb.toString();
    }

    public GDayValue asGDay() {
        return this;
    }

    public boolean equalTo(final XPathValue other, final Collator collator) {
        short i = other.getPrimitiveType();
        // Accepts 343, the code this class reports, and codes 347 and 349, converting the other
        // value through asGDay. Any other type throws instead of returning false. The collator is
        // not used.
        if (i == 343 || i == 347 || i == 349) {
            GDayValue v = other.asGDay();
            int k = this.compareValue(v);
            return k == 0;
        } else {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                    "Comparison on uncomparable types " + getTypeName() + " and " + other.getTypeName());
        }
    }

    public boolean notEqualTo(final XPathValue other, final Collator collator) {
        // Throws for uncomparable types as well, because it only negates equalTo.
        return !equalTo(other, collator);
    }

    public AbstractDateTimeValue copy() {
        return new GDayValue(day, timeZoneOffset, this.hasTimeZone, timeZoneZ);
    }

    public String getTypeName() {
        return "xs:gDay";
    }
}
