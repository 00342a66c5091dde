/*
 * An xs:gMonthDay value that parses lexical forms such as --02-22 with an optional time zone. It
 * validates month, day and zone through inherited checks, prints itself back in the same form, and
 * tests equality through the inherited compareValue. Both its node type code and its value type
 * code are 342.
 */
package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

public class GMonthDayValue extends AbstractDateTimeValue { 

    public GMonthDayValue(int month, int day, int timeZoneOffset, boolean hasTimeZone, boolean timeZoneZ) {
	this.month = month;
	this.day = day;
	this.timeZoneOffset = timeZoneOffset;
	this.hasTimeZone = hasTimeZone;
	this.timeZoneZ = timeZoneZ;
    }

    // parses an gmonthday like: --02-22Z, --02-22+02:00, --02-22-04:00
    public GMonthDayValue(String gmonthday) {
	int len = gmonthday.length();
	// skip --
	if (gmonthday.charAt(0)!='-' || gmonthday.charAt(1)!='-')
	    throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in gmonthday in: " + gmonthday);
	// Positions are fixed: month digits at indexes 2-3, a '-' at 4 and day digits at 5-6, so a
	// value without a zone is exactly seven characters long.
	month = parseDigits(gmonthday, 2, 4);
	int i = 4;
	if (gmonthday.charAt(i++)!='-')
	    throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in gmonthday in: " + gmonthday);
	day = parseDigits(gmonthday, i, i+2);
	// time-zone parsing
	if (len>7) {
	    int signIndex = indexOfSign(gmonthday, 7, len);
	    if (signIndex < 0)
		throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in gmonthday in: " + gmonthday);
	    parseTimeZoneOffset(gmonthday, signIndex, len);
	}
        // Validation runs only after all fields are parsed, so the range checks see the complete
        // month, day and zone together.
        validateMonth();
        validateDay();
        validateTimeZone();
    }

    public short getNodeType() {
	return 342;
    }

    public short getValueType() {
	return 342;
    }

    public String toString() {
	StringBuffer result = new StringBuffer(30);
	result.append("--").append(formatTwoDigits(month)).append('-').append(formatTwoDigits(day)).append(formatTimeZone());
	return result.toString();
    }

    public GMonthDayValue asGMonthDay() {
	return this;
    }

    public boolean equalTo(XPathValue value, Collator stringCollation) {
	short valueType = value.getValueType();
	// Besides another gMonthDay, codes 347 and 349 are accepted and converted through asGMonthDay
	// before comparing; any other type throws.
	if (valueType != 342 && valueType != 347 && valueType != 349)
	    throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
				     "Comparison on uncomparable types " + getTypeName() + " and " + value.getTypeName());
	GMonthDayValue other = value.asGMonthDay();
	return compareValue(other) == 0;
    }

    public boolean notEqualTo(XPathValue value, Collator stringCollation) {
	return !equalTo(value, stringCollation);
    }

    public AbstractDateTimeValue copy() {
	return new GMonthDayValue(month, day, timeZoneOffset, hasTimeZone, timeZoneZ);
    }

    public String getTypeName() {
	return "xs:gMonthDay";
    }
}
