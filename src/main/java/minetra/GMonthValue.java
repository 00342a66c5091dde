/*
 * Holds an xs:gMonth value: a month number with an optional time zone. It is parsed from text
 * starting with "--", two month digits, an optional trailing "--" and an optional zone, and it
 * prints back as "--MM" plus the zone. Equality converts the other value with asGMonth and
 * compares through compareValue, accepting only three type codes.
 */
package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

public class GMonthValue extends AbstractDateTimeValue
{
	public GMonthValue(int month, int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ)
	{
		this.month = month;
		this.timeZoneOffset = timeZoneOffset;
		this.hasTimeZone = timeZoneSpecified;
		this.timeZoneZ = timeZoneZ;
	}

	/**
	 * Parses in order: prefix check, month digits, optional "--" skip, optional zone, then
	 * validation of month and zone.
	 */
	public GMonthValue(String text)
	{
		int len = text.length();
		// Text shorter than two characters makes charAt throw StringIndexOutOfBoundsException
		// rather than MinetraException.
		if(text.charAt(0) != '-' || text.charAt(1) != '-')
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in gmonth in: " + text);
		int stop = 4;
		// The month digits are read from index 2 up to stop, which is 4; for "--05Z" the month is
		// 5 and the zone search starts at index 4.
		month = parseDigits(text, 2, stop);
		// Accepts a trailing "--" after the month by moving stop from 4 to 6, so for "--05--Z" the
		// zone search starts at "Z".
		if(len >= (stop + 2) && text.charAt(stop) == '-' && text.charAt(stop + 1) == '-')
			stop += 2;
		// parse optional timezone
		if(stop < len)
		{
			// find start of timezone
			int sign = indexOfSign(text, stop, len);
			// Text left after the month that has no sign found by indexOfSign is rejected.
			if(sign < 0)
				throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in gmonth in: " + text);
			parseTimeZoneOffset(text, sign, len);
		}
		validateMonth();
		validateTimeZone();
	}

	// 344 is the type code of xs:gMonth
	public short getNodeType()
	{
		return 344;
	}

	public short getTypeCode()
	{
		return 344;
	}
	
	public String toString()
	{
		StringBuffer result = new StringBuffer(30);
		result.append("--").append(formatTwoDigits(month));
		result.append(formatTimeZone());
		return result.toString();
	}
	
	public GMonthValue asGMonth()
	{
		return this;
	}

	public boolean equalTo(XPathValue v, Collator collator) {
		short type = v.getTypeCode();
		// only values of these type codes can be compared with a gMonth
		if(type != 344 && type != 347 && type != 349)
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " + getTypeName() + " and " + v.getTypeName());
		// Equality holds only when compareValue returns zero.
		GMonthValue other = v.asGMonth();
		return compareValue(other) == 0;
	}

	public boolean notEqualTo(XPathValue v, Collator collator) {
		return !equalTo(v, collator);
	}

	/**
	 * The new value carries the same month, offset and both time-zone flags.
	 */
	public AbstractDateTimeValue copy()
	{
		return new GMonthValue(month, timeZoneOffset, hasTimeZone, timeZoneZ);
	}

	public String getTypeName() {
		return "xs:gMonth";
	}

}
