/*
 * Holds a calendar date and time of day as separate integer fields, plus an optional time-zone
 * offset in minutes. It supplies the parsing, validation, arithmetic, comparison and formatting
 * that its concrete subclasses share. Parsers write fields directly from positions in a lexical
 * string, the validate methods check ranges afterwards, and the format helpers render the fields
 * back. normalize and add mutate this object in place, carrying from the smallest changed field up
 * through months and years, so toEpochMillis and compareValue call copy() before normalizing.
 * floorDivide, residue, wrapField and carryOf let every carry work with negative intermediate
 * values.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

public abstract class AbstractDateTimeValue extends SimpleValue {
   /**
    * Initial values 2000-01-15 00:00:00 remain in any field a subclass never parses or sets.
    */
   public int year = 2000;
   public int month = 1;
   public int day = 15;
   public int hour = 0;
   public int minute = 0;
   public int second = 0;
   /**
    * Fraction of the second in nanoseconds; parseFraction scales parsed digits to this unit, and
    * add keeps it within 0..999999999.
    */
   public int nanoSecond = 0;
   /**
    * Offset from UTC in minutes, positive for '+': parseTimeZoneOffset stores -05:30 as -330, and
    * validateTimeZone allows -840..840.
    */
   public int timeZoneOffset = 0;
   /**
    * hasTimeZone says whether any zone is present; timeZoneZ selects the 'Z' spelling, which
    * formatTimeZone checks before the numeric offset.
    */
   public boolean hasTimeZone = false;
   public boolean timeZoneZ = false;

   public abstract AbstractDateTimeValue copy();

   public int getYear() {
      return this.year;
   }

   public int getMonth() {
      return this.month;
   }

   public int getDay() {
      return this.day;
   }

   public int getHour() {
      return this.hour;
   }

   public int getMinute() {
      return this.minute;
   }

   public int getSecond() {
      return this.second;
   }

   public int getNanoSecond() {
      return this.nanoSecond;
   }

   public int getTimeZoneOffset() {
      return this.timeZoneOffset;
   }

   public void setTimeZoneOffset(int offset) {
      // A zero offset switches the 'Z' form on and any other offset switches it off; hasTimeZone
      // is untouched, so a zero offset with hasTimeZone false still formats as no zone.
      this.setTimeZoneZ(offset == 0);
      this.timeZoneOffset = offset;
   }

   public boolean getHasTimeZone() {
      return this.hasTimeZone;
   }

   public void setHasTimeZone(boolean timeZoneSpecified) {
      this.hasTimeZone = timeZoneSpecified;
   }

   public boolean getTimeZoneZ() {
      return this.timeZoneZ;
   }

   public void setTimeZoneZ(boolean value) {
      this.timeZoneZ = value;
   }

   public String lexicalForm() {
      return this.toString();
   }

   // Shifts this value in place to UTC and marks it as 'Z'.
   public AbstractDateTimeValue normalize() {
      // The clock moves by minus the offset. For 01:00 on 1 March at +02:00 the hour becomes -1,
      // floorDivide gives carry -1, the hour wraps to 23 and day drops to 0; the loop below then
      // turns that into 28 February in a non-leap year.
      int timeZoneHour = this.absoluteValue(this.timeZoneOffset) / 60;
      int timeZoneMinute = this.absoluteValue(this.timeZoneOffset) % 60;
      int mult = 1;
      if (this.timeZoneOffset > 0) {
         mult = -1;
      }

      int tmp = this.minute + mult * timeZoneMinute;
      int carry = this.floorDivide(tmp, 60);
      this.minute = this.residue(tmp, 60, carry);
      tmp = this.hour + mult * timeZoneHour + carry;
      carry = this.floorDivide(tmp, 24);
      this.hour = this.residue(tmp, 24, carry);
      this.day = this.day + carry;

      // Day overflow is settled one month at a time. When day is below 1, the previous month's
      // length is added, and a month - 1 of 0 falls into the 31-day branch of daysInMonth,
      // matching December. The zone is rewritten as Z only once day fits its month.
      while(true) {
         tmp = this.daysInMonth(this.year, this.month);
         if (this.day < 1) {
            this.day += this.daysInMonth(this.year, this.month - 1);
            carry = -1;
         } else {
            if (this.day <= tmp) {
               this.timeZoneOffset = 0;
               this.hasTimeZone = true;
               this.timeZoneZ = true;
               return this;
            }

            this.day -= tmp;
            carry = 1;
         }

         tmp = this.month + carry;
         // wrapField keeps month in 1..12 and carryOf moves the overflow into year: month 0
         // becomes 12 with year - 1, and month 13 becomes 1 with year + 1.
         this.month = this.wrapField(tmp, 1, 13);
         this.year += this.carryOf(tmp, 1, 13);
      }
   }

   /**
    * Months and years are added first, then the time fields from nanoseconds upward, then days.
    * The day is pinned to the last day of the new month, so 31 January plus one month is 28
    * February in a non-leap year (XML Schema's algorithm for adding durations).
    */
   public AbstractDateTimeValue add(DurationValue duration) {
      // Months may go negative or past 12; month 11 plus 3 months gives tmp 14, which becomes
      // month 2 with carry 1 into the year.
      int tmp = this.month + duration.getMonths();
      this.month = this.wrapField(tmp, 1, 13);
      int carry = this.carryOf(tmp, 1, 13);
      // When the sum crosses from one sign to the other, the year steps over zero: year 1 minus 2
      // years gives -2 rather than -1, and year -1 plus 2 years gives 2.
      if (this.year + duration.getYears() + carry < 0 && this.year > 0) {
         this.year = this.year + duration.getYears() + carry - 1;
      } else if (this.year + duration.getYears() + carry > 0 && this.year < 0) {
         this.year = this.year + duration.getYears() + carry + 1;
      } else {
         this.year += duration.getYears() + carry;
      }
      // The clamp uses the new year and month, so 29 February plus one year becomes 28 February.
      if (this.day > this.daysInMonth(this.year, this.month)) {
         this.day = this.daysInMonth(this.year, this.month);
      }

      // Each time field is combined with its duration part and the carry from below, and
      // floorDivide with residue keeps the field non-negative. If second plus the duration's
      // seconds totals -60, the carry is -1 and second is 0; a minute that then reaches -1 wraps
      // to 59 and carries -1 again.
      tmp = this.nanoSecond + duration.getFraction();
      carry = this.floorDivide(tmp, 1000000000);
      this.nanoSecond = this.residue(tmp, 1000000000, carry);
      tmp = this.second + duration.getSeconds() + carry;
      carry = this.floorDivide(tmp, 60);
      this.second = this.residue(tmp, 60, carry);
      tmp = this.minute + duration.getMinutes() + carry;
      carry = this.floorDivide(tmp, 60);
      this.minute = this.residue(tmp, 60, carry);
      tmp = this.hour + duration.getHours() + carry;
      carry = this.floorDivide(tmp, 24);
      this.hour = this.residue(tmp, 24, carry);
      // Days go in last, so the month walk below sees the full carried total; unlike normalize,
      // this method leaves the zone fields unchanged.
      this.day = this.day + duration.getDays() + carry;

      while(true) {
         tmp = this.daysInMonth(this.year, this.month);
         if (this.day < 1) {
            this.day += this.daysInMonth(this.year, this.month - 1);
            carry = -1;
         } else {
            if (this.day <= tmp) {
               return this;
            }

            this.day -= tmp;
            carry = 1;
         }

         tmp = this.month + carry;
         this.month = this.wrapField(tmp, 1, 13);
         this.year += this.carryOf(tmp, 1, 13);
      }
   }

   /**
    * Adds a duration to this value in place, as add does (XsdDate calls it so on its copies).
    */
   public AbstractDateTimeValue plus(DurationValue duration) {
      return this.add(duration);
   }

   public long toEpochMillis() {
      // normalize runs on a copy, so this object keeps its fields. normalize reads timeZoneOffset
      // whether or not hasTimeZone is set.
      AbstractDateTimeValue dt = this.copy().normalize();
      GregorianCalendar calendar = new GregorianCalendar();
      calendar.setTimeZone(new SimpleTimeZone(0, "UTC"));
      // Moving the Gregorian cutover to the earliest instant makes the calendar proleptic
      // Gregorian, matching daysInMonth and isLeapYear for early dates.
      calendar.setGregorianChange(new java.util.Date(Long.MIN_VALUE));
      // The field numbers are the Calendar constants YEAR, MONTH (0-based, hence the minus 1),
      // DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and SECOND. Milliseconds are zeroed, so nanoSecond never
      // reaches the result.
      calendar.set(1, dt.getYear());
      calendar.set(2, dt.getMonth() - 1);
      calendar.set(5, dt.getDay());
      calendar.set(11, dt.getHour());
      calendar.set(12, dt.getMinute());
      calendar.set(13, dt.getSecond());
      calendar.set(14, 0);
      return calendar.getTime().getTime();
   }

   public int compareValue(AbstractDateTimeValue dt) {
      AbstractDateTimeValue v1 = this;
      AbstractDateTimeValue v2 = dt;
      // Values are normalized, each on a copy, only when their offsets differ; with equal offsets
      // the fields compare directly. For example, 12:00+01:00 against 11:00Z normalizes the first
      // to 11:00, and the two compare as 0.
      if (this.timeZoneOffset != dt.getTimeZoneOffset()) {
         if (this.timeZoneOffset != 0) {
            v1 = this.copy();
            v1.normalize();
         }

         if (dt.getTimeZoneOffset() != 0) {
            v2 = dt.copy();
            v2.normalize();
         }
      }

      // Fields compare from most to least significant, returning -1 or 1 at the first difference.
      if (v1.getYear() < v2.getYear()) {
         return -1;
      } else if (v1.getYear() > v2.getYear()) {
         return 1;
      } else if (v1.getMonth() < v2.getMonth()) {
         return -1;
      } else if (v1.getMonth() > v2.getMonth()) {
         return 1;
      } else if (v1.getDay() < v2.getDay()) {
         return -1;
      } else if (v1.getDay() > v2.getDay()) {
         return 1;
      } else if (v1.getHour() < v2.getHour()) {
         return -1;
      } else if (v1.getHour() > v2.getHour()) {
         return 1;
      } else if (v1.getMinute() < v2.getMinute()) {
         return -1;
      } else if (v1.getMinute() > v2.getMinute()) {
         return 1;
      } else if (v1.getSecond() < v2.getSecond()) {
         return -1;
      } else if (v1.getSecond() > v2.getSecond()) {
         return 1;
      } else if (v1.getNanoSecond() < v2.getNanoSecond()) {
         return -1;
      } else if (v1.getNanoSecond() > v2.getNanoSecond()) {
         return 1;
      } else {
         return 0;
      }
   }

   /**
    * Every month number other than 2, 4, 6, 9 and 11 gets 31 days, including the out-of-range 0
    * that normalize and add pass for the month before January.
    */
   private int daysInMonth(int year, int month) {
      if (month != 4 && month != 6 && month != 9 && month != 11) {
         if (month == 2) {
            return this.isLeapYear(year) ? 29 : 28;
         } else {
            return 31;
         }
      } else {
         return 30;
      }
   }

   /**
    * Remainder for a quotient already computed by floorDivide; with a floor quotient and a
    * positive divisor, the result lies in [0, divisor).
    */
   private int residue(int value, int divisor, int quotient) {
      return value - quotient * divisor;
   }

   /**
    * Java's / truncates toward zero, so the quotient is lowered by one when the remainder is
    * nonzero and the signs differ. For example, -5 / 60 is 0, but floorDivide(-5, 60) is -1, and
    * residue then yields 55.
    */
   private int floorDivide(int value, int divisor) {
      int quotient = value / divisor;
      return (value % divisor != 0 && (value < 0) != (divisor < 0)) ? quotient - 1 : quotient;
   }

   // Maps temp into the range [low, high).
   private int wrapField(int temp, int low, int high) {
      // Example: wrapField(0, 1, 13) has offset -1, floor quotient -1 and residue 11, so it
      // returns 12.
      int offset = temp - low;
      int range = high - low;
      return low + this.residue(offset, range, this.floorDivide(offset, range));
   }

   /**
    * Counts how many whole ranges temp lies past low and is paired with wrapField: carryOf(0, 1,
    * 13) is -1 and carryOf(13, 1, 13) is 1.
    */
   private int carryOf(int temp, int low, int high) {
      return this.floorDivide(temp - low, high - low);
   }

   public int absoluteValue(int i) {
      return i >= 0 ? i : -i;
   }

   /**
    * Gregorian rule; Java's % keeps the sign, so negative years divisible by 4 also pass the first
    * test.
    */
   private boolean isLeapYear(int year) {
      return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
   }

   /**
    * Expects hh:mm:ss at start, then an optional '.' fraction and an optional zone. The zone
    * search begins at the '.' when there is one, otherwise at the seconds digits, and the first
    * 'Z', '+' or '-' found ends the fraction.
    */
   public void parseTime(String s, int start, int end) {
      int stop = start + 2;
      this.hour = this.parseDigits(s, start, stop);
      if (s.charAt(stop++) != ':') {
         throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in time in: " + s);
      } else {
         start = stop;
         stop += 2;
         this.minute = this.parseDigits(s, start, stop);
         if (s.charAt(stop++) != ':') {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in time in: " + s);
         } else {
            start = stop;
            stop += 2;
            this.second = this.parseDigits(s, start, stop);
            int nanoSecIndex = this.indexOfChar(s, start, end, '.');
            int sign = this.indexOfSign(s, nanoSecIndex != -1 ? nanoSecIndex : start, end);
            if (nanoSecIndex != -1) {
               // When no zone sign follows, the fraction is read up to s.length() rather than up
               // to end.
               if (sign < 0) {
                  this.nanoSecond = this.parseFraction(s, nanoSecIndex + 1, s.length());
               } else {
                  this.nanoSecond = this.parseFraction(s, nanoSecIndex + 1, sign);
               }
            }

            // sign is either -1 or an index at or after the seconds, so a positive value means a
            // zone suffix was found.
            if (sign > 0) {
               this.parseTimeZoneOffset(s, sign, end);
            }

         }
      }
   }

   /**
    * Reads year and month through parseYear, then requires '-' and two day digits; the returned
    * index points just past the day, where the caller continues.
    */
   public int parseDate(String s, int start, int end) {
      start = this.parseYear(s, start, end);
      if (s.charAt(start++) != '-') {
         throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in date in: " + s);
      } else {
         int stop = start + 2;
         this.day = this.parseDigits(s, start, stop);
         return stop;
      }
   }

   /**
    * A leading '-' is skipped for the digit-length checks, but parseInteger reads from index 0 and
    * applies the sign itself. Years need at least four digits, and longer years may not start with
    * '0': 02024 is rejected, 12024 is accepted.
    */
   public int parseYear(String s, int start, int end) {
      if (s.charAt(0) == '-') {
         ++start;
      }

      int i = this.indexOfChar(s, start, end, '-');
      if (i == -1) {
         throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in year in: " + s);
      } else {
         int length = i - start;
         if (length < 4) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in year in: " + s);
         } else if (length > 4 && s.charAt(start) == '0') {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in year in: " + s);
         } else {
            // Parses s from index 0 up to i as the signed year, then two month digits after the
            // '-'; the return value indexes the character after the month.
            this.year = this.parseInteger(s, i);
            if (s.charAt(i) != '-') {
               throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in year in: " + s);
            } else {
               start = i + 1;
               i = start + 2;
               this.month = this.parseDigits(s, start, i);
               return i;
            }
         }
      }
   }

   /**
    * An empty range leaves the zone fields untouched; otherwise a 'Z' or sign must be found, and
    * everything from it to end must form a valid zone.
    */
   public void parseTimeZone(String s, int start, int end) {
      if (start < end) {
         int sign = this.indexOfSign(s, start, end);
         if (sign < 0) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in timezone in: " + s);
         }

         this.parseTimeZoneOffset(s, sign, end);
      }

   }

   /**
    * 'Z' must be the last character; otherwise a sign must be followed by exactly hh:mm ending at
    * end. The sign > end - 6 test requires six characters, so +5:00 fails, while -05:30 gives
    * hours 5, minutes 30 and an offset of -330.
    */
   public void parseTimeZoneOffset(String s, int sign, int end) {
      if (s.charAt(sign) == 'Z') {
         this.hasTimeZone = true;
         this.timeZoneZ = true;
         if (end > sign + 1) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in timezone in: " + s);
         }
      } else {
         int mult = 1;
         if (s.charAt(sign) == '-') {
            mult = -1;
         }

         if (sign > end - 6) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in timezone in: " + s);
         } else {
            ++sign;
            int stop = sign + 2;
            int timeZoneHour = this.parseDigits(s, sign, stop);
            if (s.charAt(stop++) != ':') {
               throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in timezone in: " + s);
            } else {
               int timeZoneMinute = this.parseDigits(s, stop, stop + 2);
               if (stop + 2 != end) {
                  throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in timezone in: " + s);
               } else {
                  this.hasTimeZone = true;
                  this.timeZoneOffset = mult * (timeZoneMinute + 60 * timeZoneHour);
               }
            }
         }
      }
   }

   public int indexOfChar(String s, int start, int end, char ch) {
      for(int i = start; i < end; ++i) {
         if (s.charAt(i) == ch) {
            return i;
         }
      }

      return -1;
   }

   public void validateYear() {
      if (this.year == 0) {
         throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "The year \"0000\" is an illegal year value");
      }
   }

   public void validateMonth() {
      if (this.month < 1 || this.month > 12) {
         throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "The month must have values 1 to 12");
      }
   }

   /**
    * The upper bound comes from daysInMonth for the current year and month, so both must be parsed
    * first; 29 February fails in a non-leap year.
    */
   public void validateDay() {
      if (this.day <= this.daysInMonth(this.year, this.month) && this.day >= 1) {
         return;
      }

      throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "The day must have values 1 to 31");
   }

   public void validateHour() {
      if (this.hour > 23 || this.hour < 0) {
         throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Hour must have values 0-23");
      }
   }

   public void validateMinute() {
      if (this.minute > 59 || this.minute < 0) {
         throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Minute must have values 0-59");
      }
   }

   /**
    * 60 is accepted as well as 0..59.
    */
   public void validateSecond() {
      if (this.second > 60 || this.second < 0) {
         throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Second must have values 0-60");
      }
   }

   public void validateNanoSecond() {
      if (this.nanoSecond < 0) {
         throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "nanoSecond must have values greater than 0");
      }
   }

   /**
    * Limits are in minutes; 840 is 14 hours either side.
    */
   public void validateTimeZone() {
      if (this.timeZoneOffset > 840 || this.timeZoneOffset < -840) {
         throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Time zone should have range -14..+14");
      }
   }

   // Finds the first 'Z', '+' or '-' in the given range.
   public int indexOfSign(String s, int start, int end) {
      for(int i = start; i < end; ++i) {
         int c = s.charAt(i);
         if (c == 90 || c == 43 || c == 45) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Accumulates negatively, as Integer.parseInt does, so the checks against multmin and limit
    * catch overflow before it happens; the result is negated at the end, so "07" yields 7. The
    * do-while reads at least one character even when start >= end, and an index past the string
    * throws rather than failing with an index error.
    */
   public int parseDigits(String s, int start, int end) {
      int radix = 10;
      int result = 0;
      int digit = 0;
      int limit = -2147483647;
      int multmin = limit / radix;
      int i = start;

      do {
         digit = i < s.length() ? this.digitValue(s.charAt(i)) : -1;
         if (digit < 0) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in recognizing number in: " + s);
         }

         if (result < multmin) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in recognizing number in: " + s);
         }

         result *= radix;
         if (result < limit + digit) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in recognizing number in: " + s);
         }

         result -= digit;
         ++i;
      } while(i < end);

      return -result;
   }

   // Parses fractional-second digits and scales them to nanoseconds.
   public int parseFraction(String s, int start, int end) throws NumberFormatException {
      int max = 1000000000;
      int radix = 10;
      int result = 0;
      int digit = 0;
      int limit = -2147483647;
      int multmin = limit / radix;
      int i = start;

      // Skips leading zeros, dividing max by ten for each digit read, including the first nonzero
      // one; an all-zero fraction reaches end and returns 0.
      do {
         digit = this.digitValue(s.charAt(i));
         if (digit < 0) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in recognizing number in: " + s);
         }

         if (result < multmin) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in recognizing number in: " + s);
         }

         max /= 10;
      } while(digit == 0 && ++i < end);

      digit = 0;
      if (i == end) {
         return 0;
      } else {
         do {
            digit = this.digitValue(s.charAt(i));
            if (digit < 0) {
               throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in recognizing number in: " + s);
            }

            if (result < multmin) {
               throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in recognizing number in: " + s);
            }

            result *= radix;
            if (result < limit + digit) {
               throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in recognizing number in: " + s);
            }

            result -= digit;
            ++i;
         } while(i < end);

         // The significant digits are multiplied by ten until they reach max. For .05, max ends at
         // 10000000 and 5 becomes 50000000; for .123, max ends at 100000000 and 123 becomes
         // 123000000.
         for(result = -result; result < max; result *= 10) {
         }

         return result;
      }
   }

   /**
    * Always reads from index 0 to end. A leading '-' switches the limit to Integer.MIN_VALUE and
    * returns the negative accumulator as is, and a '-' with no digits after it throws.
    */
   public int parseInteger(String s, int end) {
      int radix = 10;
      int result = 0;
      boolean negative = false;
      int i = 0;
      int digit = 0;
      int limit;
      if (s.charAt(0) == '-') {
         negative = true;
         limit = Integer.MIN_VALUE;
         ++i;
      } else {
         limit = -2147483647;
      }

      int multmin = limit / radix;

      while(i < end) {
         digit = this.digitValue(s.charAt(i++));
         if (digit < 0) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in recognizing number in: " + s);
         }

         if (result < multmin) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in recognizing number in: " + s);
         }

         result *= radix;
         if (result < limit + digit) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in recognizing number in: " + s);
         }

         result -= digit;
      }

      if (negative) {
         if (i <= 1) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in recognizing number in: " + s);
         } else {
            return result;
         }
      } else {
         return -result;
      }
   }

   public boolean isDigit(char ch) {
      return ch >= '0' && ch <= '9';
   }

   public int digitValue(char ch) {
      // Only ASCII digits map to 0..9; anything else gives -1, which parseDigits, parseFraction
      // and parseInteger treat as an error.
      return this.isDigit(ch) ? ch - 48 : -1;
   }

   /**
    * Zero-pads the magnitude to at least four digits and prefixes '-' for negative years: -44
    * gives -0044, and 12024 stays 12024.
    */
   public String formatYear(int value) {
      String result;
      for(result = this.absoluteValue(value) + ""; result.length() < 4; result = "0" + result) {
      }

      if (value < 0) {
         result = "-" + result;
      }

      return result;
   }

   /**
    * Returns the digits after the decimal point without the point; zero gives an empty string. The
    * value is left-padded to nine digits and trailing zeros are stripped, so 50000000 becomes 05
    * and 123000000 becomes 123.
    */
   public String formatFraction(int value) {
      if (value == 0) {
         return "";
      } else {
         String result;
         for(result = value + ""; result.length() < 9; result = "0" + result) {
         }

         while(result.charAt(result.length() - 1) == '0') {
            result = result.substring(0, result.length() - 1);
         }

         return result;
      }
   }

   public String formatTwoDigits(int value) {
      return value >= 10 ? value + "" : "0" + value;
   }

   /**
    * hasTimeZone is tested first, so a stored offset or Z flag is ignored when no zone is marked;
    * otherwise an offset of -330 renders as -05:30.
    */
   public String formatTimeZone() {
      if (!this.hasTimeZone) {
         return "";
      } else if (this.timeZoneZ) {
         return "Z";
      } else {
         int hourOffset = this.absoluteValue(this.timeZoneOffset) / 60;
         int minuteOffset = this.absoluteValue(this.timeZoneOffset) % 60;
         return (this.timeZoneOffset < 0 ? "-" : "+") + this.formatTwoDigits(hourOffset) + ":" + this.formatTwoDigits(minuteOffset);
      }
   }
}
