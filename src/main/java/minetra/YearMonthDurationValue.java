/*
 * Represents a duration counted only in years and months, kept as a year field and a month field
 * that are normalised so the month stays below twelve in size and shares the year's sign. It
 * parses the lexical form, prints it back, compares with values of matching type codes, and does
 * arithmetic by turning both fields into one month total, working on that total and splitting it
 * again. The public arithmetic methods run on a copy, because add and multiplyBy change the fields
 * of the instance they are called on and return it.
 */
package minetra;

import java.math.BigDecimal;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

public class YearMonthDurationValue extends DurationValue {
    
    public YearMonthDurationValue(String s) {
        year = 0;
        month = 0;
        day = 0;
        
        int len = s.length();
        int start = 0;
        
        // The first character must be P or a minus sign; an empty string makes charAt throw before
        // this check.
        char c = s.charAt(start++);
        if (c != 'P' && c != '-') {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in duration in: " + s);
        }
        // The sign is applied to each field as it is parsed, so "-P1Y2M" gives year -1 and month
        // -2.
        int negate = c == '-' ? -1 : 1;
        if (c == '-' && s.charAt(start++) != 'P') {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in duration in: " + s);
        }
        
        boolean designator = false;
        // Each designator is optional; the month search starts after any year designator found,
        // and start moves past each designator.
        int end = indexOfChar(s, start, len, 'Y');
        if (end != -1) {
            year = negate * parseDigits(s, start, end);
            start = end + 1;
            designator = true;
        }
        end = indexOfChar(s, start, len, 'M');
        if (end != -1) {
            month = negate * parseDigits(s, start, end);
            start = end + 1;
            designator = true;
        }
        
        // Text left after the last designator is rejected: for "P1D" neither Y nor M is found, so
        // start stays at 1 while len is 3.
        if (start != len) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in duration in: " + s);
        }
        
        // A bare "P" passes the length check, since start and len are both 1, but has no
        // designator and is rejected here.
        if (! designator) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in duration in: " + s);
        }
        
        // Normalises through the month total: "P1Y14M" gives 26 months, stored as year 2 and month
        // 2.
        long lMonths = year * 12 + month;
        year = (int) (lMonths / 12);
        month = (int) lMonths % 12;
    }
    
    /**
     * Carries whole years out of month using Java's truncating division: (1, 14) becomes year 2
     * and month 2, and (0, -14) becomes year -1 and month -2.
     */
    public YearMonthDurationValue(int year, int month) {
        day = 0;
        this.year = year + (month / 12);
        this.month = month % 12;
    }

    public short getNodeType() {
        return 345;
    }
    
    public short getValueType() {
        return 345;
    }
    
    public boolean matchesType (short requiredType) {
       return requiredType == 336
            || requiredType == 345
            || requiredType == 350
            || requiredType == 349
            || requiredType == 348;
    }
    

    public String toString() {
        // Without this case both parts would be left out and only "P" would be printed.
        if (year == 0 && month == 0) return "P0M";
        StringBuffer result = new StringBuffer(30);
        // The sign is written once for both parts, which depends on the two fields sharing one
        // sign.
        if (year < 0 || month < 0) {
            result.append('-');
        }
        result.append('P')
            .append(year  != 0 ? absoluteValue(year) + "Y" : "")
            .append(month != 0 ? absoluteValue(month) + "M" : "");
        return result.toString();
    }
    
    public Duration asDuration () {
        return new Duration(
                year,
                month,
                0 /*days*/,
                0 /*hours*/,
                0 /*minutes*/,
                0 /*seconds*/,
                0 /*fraction*/);
    }
    
    public YearMonthDurationValue asYearMonthDuration() {
        return this;
    }
    
    /**
     * The Duration is built from every inherited field, not only year and month, and Duration
     * performs the conversion.
     */
    public DayTimeDuration asDayTimeDuration() {
        Duration duration = new Duration(
                year,
                month,
                day,
                hour,
                minute,
                second,
                nanoSecond);
            
        return duration.asDayTimeDuration();
    }
    
    public int compareWith(XPathValue v, Collator collator) {
        short type = v.getTypeCode();
        // Ordering is defined only against the same type code, while equality and the other
        // comparisons below also accept two further codes.
        if (type == 345) {
            YearMonthDurationValue ymd = v.asYearMonthDuration();
            return compareValue(ymd);
        } else {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " + getTypeName() + " and " + v.getTypeName());
        }
    }


    public boolean equalTo(XPathValue v, Collator collator) {
        short type = v.getTypeCode();
        if (type != 345 &&
            type != 347 &&
            type != 349) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " + getTypeName() + " and " + v.getTypeName());
        }
        YearMonthDurationValue ymd = v.asYearMonthDuration();
        return compareValue(ymd) == 0;
    }

    public boolean notEqualTo(XPathValue v, Collator collator) {
        return ! equalTo(v, collator);
    }

    public boolean greaterThan(XPathValue v, Collator collator) {
        short type = v.getTypeCode();
        if (type != 345 &&
            type != 347 &&
            type != 349) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " + getTypeName() + " and " + v.getTypeName());
        }
        YearMonthDurationValue ymd = v.asYearMonthDuration();
        return compareValue(ymd) > 0;
    }

    public boolean notLessThan(XPathValue v, Collator collator) {
        short type = v.getTypeCode();
        if (type != 345 &&
            type != 347 &&
            type != 349) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " + getTypeName() + " and " + v.getTypeName());
        }
        YearMonthDurationValue ymd = v.asYearMonthDuration();
        return compareValue(ymd) >= 0;
    }

    public boolean lessThan(XPathValue v, Collator collator) {
        short type = v.getTypeCode();
        if (type != 345 &&
            type != 347 &&
            type != 349) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " + getTypeName() + " and " + v.getTypeName());
        }
        YearMonthDurationValue ymd = v.asYearMonthDuration();
        return compareValue(ymd) < 0;
    }

    public boolean notGreaterThan(XPathValue v, Collator collator) {
        short type = v.getTypeCode();
        if (type != 345 &&
            type != 347 &&
            type != 349) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " + getTypeName() + " and " + v.getTypeName());
        }
        YearMonthDurationValue ymd = v.asYearMonthDuration();
        return compareValue(ymd) <= 0;
    }
    
    /**
     * For two of the type codes, plus is called on the other operand with this value, so that
     * operand's addition decides the result; another year-month duration is added to a copy of
     * this one.
     */
    public XPathValue plus(XPathValue v) {
        switch (v.getTypeCode()) {
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Plus on imcompatible types " + getTypeName() + " and " + v.getTypeName());
            case 337:
            case 339: {
                return v.plus(this);
            }
            case 345: {
                YearMonthDurationValue ymd = v.asYearMonthDuration();
                return copy().add(ymd);
            }
        }
    }
    
    public XPathValue minus(XPathValue v) {
        switch (v.getTypeCode()) {
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Minus on imcompatible types " + getTypeName() + " and " + v.getTypeName());
            case 345: {
                YearMonthDurationValue ymd = v.asYearMonthDuration();
                // Subtraction adds a negated copy of the other operand, so neither operand
                // changes: P1Y minus P2M is 12 + (-2) = 10 months, printed as P10M.
                return copy().add(((DurationValue) ymd.copy()).negate());
            }
        }
    }
    
    public XPathValue multipliedBy(XPathValue v) {
        switch (v.getValueType()) {
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Multiply on imcompatible types " + getTypeName() + " and " + v.getTypeName());
            case 302:
            case 303:
            case 304:
            case 305:
            case 347:
            case 349:
                // The factor is read through asDouble and the month total is rounded in
                // multiplyBy: P1Y times 1.5 gives 18 months, P1Y6M.
                return ((YearMonthDurationValue) copy()).multiplyBy(v.asDouble());
        }
    }
    
    public XPathValue dividedBy(XPathValue v) {
        switch (v.getValueType()) {
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Div on imcompatible types " + getTypeName() + " and " + v.getTypeName());
            case 302:
            case 303:
            case 304:
            case 305:
            case 347:
            case 349:
                return ((YearMonthDurationValue) copy()).divideBy(v.asDouble());
            
            case 345:
                // Dividing one year-month duration by another gives a plain decimal ratio of the
                // two asDecimal forms, with 100 digits after the point, rounded half up.
                return new DecimalValue(asDecimal().divide(v.asDecimal(), 100, BigDecimal.ROUND_HALF_UP));
        }
    }
    
    public AbstractDateTimeValue add(DurationValue other) {
        long lMonths;
        // Adds both durations as one month total: year 1 month 11 plus 3 months gives 26, stored
        // as year 2 month 2 on this instance.
        lMonths = year * 12 + month + other.getYears() * 12 + other.getMonths();
        year = (int) (lMonths / 12);
        month = (int) (lMonths % 12);
        return this;
    }
    
    public DurationValue multiplyBy(double factor) {
        long lMonths;
        lMonths = year * 12 + month;
        // Math.round rounds halves toward positive infinity, so 15 months times 0.5 = 7.5 becomes
        // 8, while -7.5 becomes -7.
        lMonths = Math.round(lMonths * factor);
        year = (int) (lMonths / 12);
        month = (int) (lMonths % 12);
        return this;
    }
    
    public DurationValue divideBy(double factor) {
        // Division multiplies by the reciprocal and so uses the same rounding: P1Y divided by 4 is
        // 12 times 0.25 = 3 months, P3M.
        return multiplyBy(1 / factor);
    }
    
    public AbstractDateTimeValue copy() {
        return new YearMonthDurationValue(year, month);
    }
    
    public String getTypeName() {
        return "xs:yearMonthDuration";
    }

    public void carryOverflow() {
        // Moves whole years out of month and leaves month with its own sign: month 25 becomes
        // month 1, and 2 is added to year.
        int overflow = month / 12;
        month = month % 12;
        year += overflow;
    }
}
