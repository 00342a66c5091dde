package minetra;

import java.math.BigDecimal;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

public class ValueComparable extends DurationValue {
    
    /**
     * Accepts forms such as "P1Y2M" or "-P3M"; a leading minus negates both fields.
     */
    public ValueComparable(String s) {
        years = 0;
        months = 0;
        days = 0;
        
        int len = s.length();
        int start = 0;
        
        char c = s.charAt(start++);
        if (c != 'P' && c != '-') {
            throw new MinetraException(3902, "Error in duration in: " + s);
        }
        int negate = c == '-' ? -1 : 1;
        // A leading minus must be followed directly by 'P'.
        if (c == '-' && s.charAt(start++) != 'P') {
            throw new MinetraException(3902, "Error in duration in: " + s);
        }
        
        boolean designator = false;
        // Y must come before M; either may be absent, but at least one is required.
        int end = indexOfChar(s, start, len, 'Y');
        if (end != -1) {
            years = negate * parseDigits(s, start, end);
            start = end + 1;
            designator = true;
        }
        end = indexOfChar(s, start, len, 'M');
        if (end != -1) {
            months = negate * parseDigits(s, start, end);
            start = end + 1;
            designator = true;
        }
        
        // Anything after the last designator, such as a day part, is rejected.
        if (start != len) {
            throw new MinetraException(3902, "Error in duration in: " + s);
        }
        
        if (! designator) {
            throw new MinetraException(3902, "Error in duration in: " + s);
        }
        
        // Normalizes through total months: "P14M" becomes 1 year 2 months.
        long lMonths = years * 12 + months;
        years = (int) (lMonths / 12);
        months = (int) lMonths % 12;
    }
    
    public ValueComparable(int year, int month) {
        days = 0;
        // Excess months carry into years: (1, 14) gives 2 years 2 months. With truncating
        // division, (0, -14) gives -1 year, -2 months.
        years = year + (month / 12);
        months = month % 12;
    }

    public short getNodeType() {
        return 345;
    }
    
    public short getTypeCode() {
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
        // A zero duration is written as P0M.
        if (years == 0 && months == 0) return "P0M";
        StringBuffer result = new StringBuffer(30);
        // The sign is written once, on the assumption that both fields share a sign after
        // normalization.
        if (years < 0 || months < 0) {
            result.append('-');
        }
        result.append('P')
            .append(years  != 0 ? absoluteValue(years) + "Y" : "")
            .append(months != 0 ? absoluteValue(months) + "M" : "");
        return result.toString();
    }
    
    public ValueObject asDuration () {
        // The day and time fields are always zero for this type.
        return new ValueObject(
                years,
                months,
                0 /*days*/,
                0 /*hours*/,
                0 /*minutes*/,
                0 /*seconds*/,
                0 /*fraction*/);
    }
    
    public ValueComparable asYearMonthDuration() {
        return this;
    }
    
    public DayTimeDuration asDayTimeDuration() {
        ValueObject durationDuration = new ValueObject(
                years,
                months,
                days,
                hours,
                minutes,
                seconds,
                fraction);
            
        return durationDuration.asDayTimeDuration();
    }
    
    public int compareWith(Value v, Collator collator) {
        short type = v.getTypeCode();
        // Ordering comparison is defined only against the same type; anything else throws.
        if (type == 345) {
            ValueComparable ymd = v.asYearMonthDuration();
            return compareValue(ymd);
        } else {
            throw new MinetraException(3902, "Comparison on uncomparable types " + getTypeName() + " and " + v.getTypeName());
        }
    }


    public boolean equalTo(Value v, Collator collator) {
        short type = v.getTypeCode();
        if (type != 345 &&
            type != 347 &&
            type != 349) {
            throw new MinetraException(3902, "Comparison on uncomparable types " + getTypeName() + " and " + v.getTypeName());
        }
        ValueComparable ymd = v.asYearMonthDuration();
        return compareValue(ymd) == 0;
    }

    public boolean notEqualTo(Value v, Collator collator) {
        return ! equalTo(v, collator);
    }

    public boolean lessThan(Value v, Collator collator) {
        short type = v.getTypeCode();
        if (type != 345 &&
            type != 347 &&
            type != 349) {
            throw new MinetraException(3902, "Comparison on uncomparable types " + getTypeName() + " and " + v.getTypeName());
        }
        ValueComparable ymd = v.asYearMonthDuration();
        return compareValue(ymd) > 0;
    }

    public boolean greaterThan(Value v, Collator collator) {
        short type = v.getTypeCode();
        if (type != 345 &&
            type != 347 &&
            type != 349) {
            throw new MinetraException(3902, "Comparison on uncomparable types " + getTypeName() + " and " + v.getTypeName());
        }
        ValueComparable ymd = v.asYearMonthDuration();
        return compareValue(ymd) >= 0;
    }

    public boolean notGreaterThan(Value v, Collator collator) {
        short type = v.getTypeCode();
        if (type != 345 &&
            type != 347 &&
            type != 349) {
            throw new MinetraException(3902, "Comparison on uncomparable types " + getTypeName() + " and " + v.getTypeName());
        }
        ValueComparable ymd = v.asYearMonthDuration();
        return compareValue(ymd) < 0;
    }

    public boolean notLessThan(Value v, Collator collator) {
        short type = v.getTypeCode();
        if (type != 345 &&
            type != 347 &&
            type != 349) {
            throw new MinetraException(3902, "Comparison on uncomparable types " + getTypeName() + " and " + v.getTypeName());
        }
        ValueComparable ymd = v.asYearMonthDuration();
        return compareValue(ymd) <= 0;
    }
    
    public Value plus(Value v) {
        switch (v.getTypeCode()) {
            default:
                throw new MinetraException(3902, "Plus on imcompatible types " + getTypeName() + " and " + v.getTypeName());
            case 337:
            case 339: {
                // For date and time operands, the other value's plus performs the addition.
                return v.plus(this);
            }
            case 345: {
                ValueComparable ymd = v.asYearMonthDuration();
                // Works on a copy because add changes its receiver.
                return copy().add(ymd);
            }
        }
    }
    
    public Value minus(Value v) {
        switch (v.getTypeCode()) {
            default:
                throw new MinetraException(3902, "Minus on imcompatible types " + getTypeName() + " and " + v.getTypeName());
            case 345: {
                ValueComparable ymd = v.asYearMonthDuration();
                // Subtraction adds a negated copy of the right operand, so neither operand is
                // changed.
                return copy().add(((DurationValue) ymd.copy()).negate());
            }
        }
    }
    
    public Value multiply2(Value v) {
        switch (v.getTypeCode()) {
            default:
                throw new MinetraException(3902, "Multiply on imcompatible types " + getTypeName() + " and " + v.getTypeName());
            case 302:
            case 303:
            case 304:
            case 305:
            case 347:
            case 349:
                // The product is rounded to whole months by multiplyBy.
                return ((ValueComparable) copy()).multiplyBy(v.asDouble());
        }
    }
    
    public Value divide2(Value v) {
        switch (v.getTypeCode()) {
            default:
                throw new MinetraException(3902, "Div on imcompatible types " + getTypeName() + " and " + v.getTypeName());
            case 302:
            case 303:
            case 304:
            case 305:
            case 347:
            case 349:
                return ((ValueComparable) copy()).divideBy(v.asDouble());
            
            case 345:
                // Duration divided by duration gives a decimal ratio with 100 fractional digits,
                // rounded half up.
                return new DecimalValue(asDecimal().divide(v.asDecimal(), 100, BigDecimal.ROUND_HALF_UP));
        }
    }
    
    /**
     * Changes this value in place and returns it.
     */
    public DurationBase add(DurationValue other) {
        long lMonths;
        lMonths = years * 12 + months + other.getYears() * 12 + other.getMonths();
        years = (int) (lMonths / 12);
        months = (int) (lMonths % 12);
        return this;
    }
    
    public DurationValue multiplyBy(double factor) {
        long lMonths;
        lMonths = years * 12 + months;
        // Rounds to the nearest month: 5 months times 1.5 is 7.5, which rounds to 8.
        lMonths = Math.round(lMonths * factor);
        years = (int) (lMonths / 12);
        months = (int) (lMonths % 12);
        return this;
    }
    
    public DurationValue divideBy(double factor) {
        // Division multiplies by the reciprocal: 2 months divided by 4 is 0.5, which rounds to 1
        // month.
        return multiplyBy(1 / factor);
    }
    
    public DurationBase copy() {
        return new ValueComparable(years, months);
    }
    
    public String getTypeName() {
        return "xs:yearMonthDuration";
    }

    public void normalize2() {
        // Carries whole years out of months; the sign follows Java's truncating division.
        int overflow = months / 12;
        months = months % 12;
        years += overflow;
    }
}
