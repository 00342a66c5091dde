/*
 * Holds a year-month value with an optional time zone, built either from its parts or by parsing a
 * string, and prints it as the year, a hyphen, the two-digit month and the time zone. Equality
 * accepts three type codes, turns the other operand into a year-month through asGYearMonth and
 * compares with compareValue; any other code raises a value error.
 */
package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

public class GYearMonthValue extends AbstractDateTimeValue {
    
    public GYearMonthValue(int year, int month, int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ) {
        this.year = year;
        this.month = month;
        this.timeZoneOffset = timeZoneOffset;
        this.hasTimeZone = timeZoneSpecified;
        this.timeZoneZ = timeZoneZ;
    }


    public GYearMonthValue(String s) {
        int len = s.length();
        int start = 0;
        // parseYear returns the index where parsing continues, and the time-zone parse starts from
        // that index.
        start = parseYear(s, start, len);
        parseTimeZone(s, start, len);
        
        // Validation runs only after both parse steps have filled in the fields.
        validateYear();
        validateMonth();
        validateTimeZone();
    }

    public short getNodeType() {
        return 340;
    }
    
    public short getTypeCode() {
        return 340;
    }
    
    public String toString() {
        StringBuffer result = new StringBuffer(30);
        result.append(formatYear(year))
            .append('-')
            .append(formatTwoDigits(month))
            .append(formatTimeZone());
        return result.toString();
    }
    
    public GYearMonthValue asGYearMonth() {
        return this;
    }

    public boolean equalTo(XPathValue v, Collator collator) {
        short type = v.getTypeCode();
        if (type != 340 &&
            type != 347 &&
            type != 349) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " + getTypeName() + " and " + v.getTypeName());
        }
        GYearMonthValue gym = v.asGYearMonth();
        return compareValue(gym) == 0;
    }

    public boolean notEqualTo(XPathValue v, Collator collator) {
        return ! equalTo(v, collator);
    }
    
    /**
     * The copy is a separate instance built from the same five fields, so changing it leaves this
     * value as it was.
     */
    public AbstractDateTimeValue copy() {
        return new GYearMonthValue(year, month, timeZoneOffset, hasTimeZone, timeZoneZ);
    }
    
    public String getTypeName() {
        return "xs:gYearMonth";
    }
}
