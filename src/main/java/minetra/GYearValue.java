package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

/**
 * A GYearValue value represents an instance of the gYear primitive type.
 */
public class GYearValue extends AbstractDateTimeValue {

    /**
     * Construct a GYearValue from its components.
     *
     * @param year the number of years
     * @param timezone the time zone offset
     * @param timezoneSpecified indicates whether a time zone is present
     * @param timezoneZ indicates whether the timezone is represented as "Z"
     */
    public GYearValue(int year, int timezone, boolean timezoneSpecified, boolean timezoneZ) {
        this.year = year;
        this.timeZoneOffset = timezone;
        this.hasTimeZone = timezoneSpecified;
        this.timeZoneZ = timezoneZ;
    }

    /**
     * Construct a GYearValue by parsing a supplied String
     * @param value the string representation of a gYear
     */
    public GYearValue(String value) {
        // A leading minus belongs to the year. Skipping it keeps indexOfSign from taking it as the
        // timezone sign, as in "-0044+02:00".
        int last = value.length();
        int first = 0;
        if (value.charAt(0) == '-') {
            first = 1;
        }

        // Without a sign, the whole string is the year. Otherwise the text before the sign is the
        // year and the rest is the timezone.
        int sign = indexOfSign(value, first, last);
        if (sign == -1) {
            year = parseInteger(value, last);
        } else {
            year = parseInteger(value, sign);
            parseTimeZoneOffset(value, sign, last);
        }

        // Validation runs after both parts are parsed.
        validateYear();
        validateTimeZone();
    }

    /**
     * Get the node type for this node.
     */
    public short getNodeType() {
        return 341;
    }

    /**
     * Get the primitive type code of this value.
     */
    public short getTypeCode4() {
        return 341;
    }

     /**
     * Get the string value
     */
    public String toString() {
        // The year is followed by the timezone, if any.
        StringBuffer result = new StringBuffer(30);
        result.append(formatYear(year)).append(formatTimeZone());
        return result.toString();
    }

    /**
     * Convert (if possible) to gYear
     * @return the gYear value
     */
    public GYearValue asGYear() {
        return this;
    }

    public boolean equalTo(XPathValue v, Collator collator) {
        short type = v.getTypeCode4();
        // Only these three type codes convert with asGYear. Any other type throws 3902 instead of
        // returning false.
        if (type == 341 || type == 347 || type == 349) {
            GYearValue other = v.asGYear();
            return compare(other) == 0;

        } else {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " +
                    getTypeName() + " and " + v.getTypeName());
        }
    }

    /**
     * Throws for the same uncomparable types as equalTo.
     */
    public boolean notEqualTo(XPathValue v, Collator collator) {
        return !equalTo(v, collator);
    }

    /**
     * Make a copy of this DateTimeValue
     * @return the copy
     */
    public AbstractDateTimeValue copy() {
        return new GYearValue(year, timeZoneOffset, hasTimeZone, timeZoneZ);
    }

    public String getTypeName() {
        return "xs:gYear";
    }

    /** Compares with another gYear as compareValue does. */
    public int compare(GYearValue other) {
        return compareValue(other);
    }
}
