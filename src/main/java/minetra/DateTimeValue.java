/*
 * Represents an xs:dateTime value built from its components or parsed from a lexical string, and
 * implements formatting, conversion to the narrower date and time types, comparison and arithmetic
 * on it. Comparisons check the other operand's type code, convert it with asDateTime and hand the
 * ordering to compareValue. Arithmetic never works on this instance directly: durations are added
 * to a copy, and subtracting two dateTimes builds a DayTimeDuration from their epoch-millisecond
 * difference plus a nanosecond correction.
 */
package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

public class DateTimeValue extends AbstractDateTimeValue {

	public DateTimeValue(int year, int month, int day, int hour, int minute,
                         int second, int nanoSecond, int timeZoneOffset,
                         boolean timeZoneSpecified, boolean timeZoneZ) {
		// Year 0 is rejected here, before any field is stored; the other fields are taken without
		// range checks.
		if (year == 0) {
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Invalid year value: the year 0 is prohibited.");
		}
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.nanoSecond = nanoSecond;
		this.timeZoneOffset = timeZoneOffset;
		this.hasTimeZone = timeZoneSpecified;
		this.timeZoneZ = timeZoneZ;
	}

	public DateTimeValue(String s) {
		int len = s.length();
		// The date part is the text before the 'T', and the time part is everything after it up to
		// the end of the string.
		int end = indexOfChar(s, 0, len, 'T');
		parseDate(s, 0, end);
		parseTime(s, end + 1, len);
		// The fields are checked one by one, only after both parts have been parsed.
		validateYear();
		validateMonth();
		validateDay();
		validateHour();
		validateMinute();
		validateSecond();
		validateNanoSecond();
		validateTimeZone();
	}

	public short getNodeType() {
		return 337;
	}

	public short getTypeCode() {
		return 337;
	}

	public String toString() {
		StringBuffer result = new StringBuffer(30);
		// Formats a copy without normalizing it, so the fields appear as stored, followed by the
		// time zone suffix when one was specified.
		DateTimeValue dt = (DateTimeValue) this.copy();
		String fraction = formatFraction(dt.getNanoSecond());
		result.append(formatYear(dt.getYear())).append('-').append(formatTwoDigits(dt.getMonth())).append('-')
				.append(formatTwoDigits(dt.getDay())).append('T').append(formatTwoDigits(dt.getHour())).append(':')
				.append(formatTwoDigits(dt.getMinute())).append(':').append(formatTwoDigits(dt.getSecond()));
		// The fractional seconds and their dot are left out when formatFraction returns an empty
		// string.
		if (!fraction.equals(""))
			result.append('.').append(fraction);
		if (this.hasTimeZone)
			result.append(formatTimeZone());
		return result.toString();
	}

	public String lexicalForm() {
		StringBuffer result = new StringBuffer(30);
		DateTimeValue dt = (DateTimeValue) this.copy();
		// Unlike toString, the copy is normalized first and no time zone suffix is appended.
		dt.normalize();
		String fraction = formatFraction(dt.getNanoSecond());
		result.append(formatYear(dt.getYear())).append('-').append(formatTwoDigits(dt.getMonth())).append('-')
				.append(formatTwoDigits(dt.getDay())).append('T').append(formatTwoDigits(dt.getHour())).append(':')
				.append(formatTwoDigits(dt.getMinute())).append(':').append(formatTwoDigits(dt.getSecond()));
		if (!fraction.equals(""))
			result.append('.').append(fraction);
		return result.toString();
	}

	public DateTimeValue asDateTime() {
		return this;
	}

	/**
	 * These conversions keep only the fields the target type holds, and pass the time zone offset
	 * and flags through unchanged.
	 */
	public XsdDate asDate() {
		return new XsdDate(this.year, this.month, this.day, this.timeZoneOffset, this.hasTimeZone, this.timeZoneZ);
	}

	public TimeValue asTime() {
		return new TimeValue(this.hour, this.minute, this.second, this.nanoSecond, this.timeZoneOffset,
                this.hasTimeZone, this.timeZoneZ);
	}

	public GDayValue asGDay() {
		return new GDayValue(this.day, this.timeZoneOffset, this.hasTimeZone, this.timeZoneZ);
	}

	public GMonthDayValue asGMonthDay() {
		return new GMonthDayValue(this.month, this.day, this.timeZoneOffset, this.hasTimeZone, this.timeZoneZ);
	}

	public GMonthValue asGMonth() {
		return new GMonthValue(this.month, this.timeZoneOffset, this.hasTimeZone, this.timeZoneZ);
	}

	public GYearMonthValue asGYearMonth() {
		return new GYearMonthValue(this.year, this.month, this.timeZoneOffset, this.hasTimeZone, this.timeZoneZ);
	}

	public GYearValue asGYear() {
		return new GYearValue(this.year, this.timeZoneOffset, this.hasTimeZone, this.timeZoneZ);
	}

	public int compareWith(XPathValue v, Collator collator) {
		short type = v.getTypeCode();
		// Ordering is accepted only against another value with the same type code; anything else
		// raises an error.
		if (type == 337) {
			DateTimeValue dt = v.asDateTime();
			return this.compareValue(dt);
		}
		throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " + this.getTypeName() + " and "
				+ v.getTypeName());
	}

	public boolean equalTo(XPathValue v, Collator collator) {
		short type = v.getTypeCode();
		// Equality and the ordering operators below also accept type codes 347 and 349, converting
		// them with asDateTime before comparing.
		if (type == 337 || type == 347 || type == 349) {
			DateTimeValue dt = v.asDateTime();
			return this.compareValue(dt) == 0;
		}
		throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " + this.getTypeName() + " and "
				+ v.getTypeName());
	}

	public boolean notEqualTo(XPathValue v, Collator collator) {
		return !this.equalTo(v, collator);
	}

	public boolean greaterThan(XPathValue v, Collator collator) {
		short type = v.getTypeCode();
		if (type == 337 || type == 347 || type == 349) {
			DateTimeValue dt = v.asDateTime();
			return this.compareValue(dt) > 0;
		}
		throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " + this.getTypeName() + " and "
				+ v.getTypeName());
	}

	public boolean notLessThan(XPathValue v, Collator collator) {
		short type = v.getTypeCode();
		if (type == 337 || type == 347 || type == 349) {
			DateTimeValue dt = v.asDateTime();
			return this.compareValue(dt) >= 0;
		}
		throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " + this.getTypeName() + " and "
				+ v.getTypeName());
	}

	public boolean lessThan(XPathValue v, Collator collator) {
		short type = v.getTypeCode();
		if (type == 337 || type == 347 || type == 349) {
			DateTimeValue dt = v.asDateTime();
			return this.compareValue(dt) < 0;
		}
		throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " + this.getTypeName() + " and "
				+ v.getTypeName());
	}

	public boolean notGreaterThan(XPathValue v, Collator collator) {
		short type = v.getTypeCode();
		if (type == 337 || type == 347 || type == 349) {
			DateTimeValue dt = v.asDateTime();
			return this.compareValue(dt) <= 0;
		}
		throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " + this.getTypeName() + " and "
				+ v.getTypeName());
	}

	public XPathValue plus(XPathValue v) {
		switch (v.getTypeCode()) {
		// Type 345 is read as a year-month duration and 346 as a day-time duration; either one is
		// added to a copy of this value.
		case 345: {
			YearMonthDurationValue ymd = v.asYearMonthDuration();
			return this.copy().add(ymd);
		}
		case 346: {
			DayTimeDuration dtd = v.asDayTimeDuration();
			return this.copy().add(dtd);
		}
		default:
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Plus on imcompatible types " + this.getTypeName() + " and "
					+ v.getTypeName());
		}
	}

	public XPathValue minus(XPathValue v) {
		switch (v.getTypeCode()) {
		case 337: {
			long t1 = this.toEpochMillis();
			AbstractDateTimeValue dt = v.asDateTime();
			long t2 = dt.toEpochMillis();
			// Integer division truncates toward zero, so the whole-second difference keeps the
			// sign of the millisecond difference.
			long resultSeconds = (t1 - t2) / 1000;
			int resultNanoSeconds = this.nanoSecond - dt.getNanoSecond();
			// Borrow so that seconds and nanoseconds share a sign: for a difference of 2 s and
			// -500000000 ns, the result becomes 1 s and 500000000 ns; with 0 s no adjustment is
			// made.
			if (resultSeconds > 0 && resultNanoSeconds < 0) {
				resultSeconds = resultSeconds - 1;
				resultNanoSeconds = 1000000000 + resultNanoSeconds;
			} else if (resultSeconds < 0 && resultNanoSeconds > 0) {
				resultSeconds = resultSeconds + 1;
				resultNanoSeconds = resultNanoSeconds - 1000000000;
			}
			return new DayTimeDuration(resultSeconds, resultNanoSeconds);
		}
		case 345: {
			YearMonthDurationValue ymd = v.asYearMonthDuration();
			// Subtraction adds the negation, and negate is called on a copy of the duration rather
			// than on the argument.
			return this.copy().add(((DurationValue) ymd.copy()).negate());
		}
		case 346: {
			DayTimeDuration dtd = v.asDayTimeDuration();
			return this.copy().add(((DurationValue) dtd.copy()).negate());
		}
		default:
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Minus on imcompatible types " + this.getTypeName() + " and "
					+ v.getTypeName());
		}
	}

	public AbstractDateTimeValue copy() {
		// Builds the copy through the component constructor, so it passes the year 0 check again
		// but no other validation.
		return new DateTimeValue(this.year, this.month, this.day, this.hour, this.minute, this.second,
				this.nanoSecond, this.timeZoneOffset, this.hasTimeZone, this.timeZoneZ);
	}

	public String getTypeName() {
		return "xs:dateTime";
	}

}
