/*
 * Holds an untyped atomic value as its text and converts it on demand. Each as* cast parses the
 * stored string through SchemaValues or the target type's string constructor. Comparisons with
 * values of type 349 or of this class's own type 347 compare the strings directly. Other types get
 * the comparison delegated to them with the operands swapped. Arithmetic accepts only the listed
 * type codes and converts both sides to double, or to BigInteger for integer division; any other
 * type raises a query error.
 */
package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

import java.math.BigDecimal;
import java.math.BigInteger;

public class UntypedAtomicValue extends SimpleValue
{
    private String text;

    public UntypedAtomicValue(String value) {
        text = value;
    }
    
    public short getNodeType() { return 347; }
    public short getValueType() { return 347; }

    public AnyUriValue asAnyUri() {
        return new AnyUriValue(text);
    }
    public boolean asBoolean() {
        return SchemaValues.toBoolean(asString());
    }
    public float asFloat() {
        return SchemaValues.toFloat(asString());
    }
    public double asDouble() {
        return SchemaValues.toDouble(asString());
    }
    public BigDecimal asDecimal() {
        return SchemaValues.toDecimal(asString());
    }
    public BigInteger asInteger() {
        return SchemaValues.toInteger(asString());
    }
    public long asLong() {
        return SchemaValues.toLong(asString());
    }
    public int asInt() {
        return SchemaValues.toInt(asString());
    }
    public DateTimeValue asDateTime() { return new DateTimeValue(asString()); }
    public XsdDate asDate() { return new XsdDate(asString()); }
    public TimeValue asTime() { return new TimeValue(asString()); } 
    public GDayValue asGDay() { return new GDayValue(asString()); }
    public GMonthDayValue asGMonthDay() { return new GMonthDayValue(asString()); }
    public GMonthValue asGMonth() { return new GMonthValue(asString()); }
    public GYearMonthValue asGYearMonth() { return new GYearMonthValue(asString()); }
    public GYearValue asGYear() { return new GYearValue(asString()); }
    public Duration asDuration() { return new Duration(asString()); }
    public YearMonthDurationValue asYearMonthDuration() { return new YearMonthDurationValue(asString()); }
    public DayTimeDuration asDayTimeDuration() { return new DayTimeDuration(asString()); }
    public String asString() { return text; }
    public String toString() { return text; }
    
    public UntypedAtomicValue asUntypedAtomicValue( ) {
        return this;
    }
    public int compareWith(XPathValue v, Collator collator) {
        short type = v.getValueType();
        // Without a collator, String.compareTo orders by UTF-16 code units, so "abc" vs "abd" is
        // negative. With a collator, its locale rules decide.
        if(type == 349 || type == 347) {
            String s1 = asString(), s2 = v.asString();
            int cmp = 0;
            if(collator == null)
                cmp = s1.compareTo(s2);
            else
                cmp = collator.compare(s1, s2);
            return cmp;
        } else { // Reverse the expected outcome
            // Swapping the operands reverses the sign. If v.compareWith(this) gives 1, this value
            // compares as -1.
            return -1 * v.compareWith(this, collator);
        }
    }
    public boolean equalTo(XPathValue v, Collator collator) {
        short type = v.getValueType();
        if(type == 349 || type == 347) {
            String s1 = asString(), s2 = v.asString();
            int cmp = 0;
            if(collator == null)
                cmp = s1.compareTo(s2);
            else
                cmp = collator.compare(s1, s2);
            return cmp == 0;
        } else { // Do different coercing
            // Equality is symmetric, so the swapped call's answer is used unchanged.
            return v.equalTo(this, collator);
        }
    }
    public boolean greaterThan(XPathValue v, Collator collator) {
        short type = v.getValueType();
        if(type == 349 || type == 347) {
            String s1 = asString(), s2 = v.asString();
            int cmp = 0;
            if(collator == null) {
                cmp = s1.compareTo(s2);
            } else
                cmp = collator.compare(s1, s2);
            return cmp > 0;
        } else { // Do different coercing
            // this > v is evaluated as v < this, so v applies its own coercion.
            return v.lessThan(this, collator);
        }
    }
    public boolean notLessThan(XPathValue v, Collator collator) {
        short type = v.getValueType();
        if(type == 349 || type == 347) {
            String s1 = asString(), s2 = v.asString();
            int cmp = 0;
            if(collator == null)
                cmp = s1.compareTo(s2);
            else 
                cmp = collator.compare(s1, s2);
            return cmp >= 0;
        } else { // Do different coercing
            // this >= v is evaluated as v <= this.
            return v.notGreaterThan(this, collator);
        }
    }
    
    public XPathValue plus(XPathValue v) {
        switch(v.getValueType()) {
        case 302:
        case 303:
        case 304:
        case 305:
        case 347:
        case 349:
            // Both operands become doubles, so "2.5" plus a value whose asDouble is 1 gives
            // DoubleValue 3.5. The result is a double even when both inputs hold whole numbers.
            return new DoubleValue(asDouble() + v.asDouble());
        default:
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Plus on imcompatible types " + getTypeName() + " and " + v.getTypeName());
        }
    }
    public XPathValue minus(XPathValue v) {
        switch(v.getValueType()) {
        case 302:
        case 303:
        case 304:
        case 305:
        case 347:
        case 349:
            return new DoubleValue(asDouble() - v.asDouble());
        default:
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Minus on imcompatible types " + getTypeName() + " and " + v.getTypeName());
        }
    }
    public XPathValue multipliedBy(XPathValue v) {
        switch(v.getValueType()) {
        case 302:
        case 303:
        case 304:
        case 305:
        case 347:
        case 349:
            return new DoubleValue(asDouble() * v.asDouble());
        default:
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Multiply on imcompatible types " + getTypeName() + " and " + v.getTypeName());
        }
    }
    public XPathValue dividedBy(XPathValue v) {
        switch(v.getValueType()) {
        case 302:
        case 303:
        case 304:
        case 305:
        case 347:
        case 349:
            // Double division raises no exception for a zero divisor. It yields an infinity, or
            // NaN for 0 / 0.
            return new DoubleValue(asDouble() / v.asDouble());
        default:
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Divide on imcompatible types " + getTypeName() + " and " + v.getTypeName());
        }
    }
    public XPathValue integerDivide(XPathValue v) {
        switch(v.getValueType()) {
        case 302:
        case 303:
        case 304:
        case 305:
        case 347:
        case 349:
            // BigInteger.divide truncates toward zero, so "7" idiv "2" gives 3 and "-7" idiv "2"
            // gives -3. A zero divisor throws ArithmeticException.
            return new IntegerValue(asInteger().divide(v.asInteger()));
        default:
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "IntegerDivide on imcompatible types " + getTypeName() + " and " + v.getTypeName());
        }
    }
    public XPathValue mod(XPathValue v) {
        switch(v.getValueType()) {
        case 302:
        case 303:
        case 304:
        case 305:
        case 347:
        case 349:
            // The Java % operator on doubles keeps the sign of the dividend, so "-7" mod 2 gives
            // -1.0.
            return new DoubleValue(asDouble() % v.asDouble());
        default:
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Mod on imcompatible types " + getTypeName() + " and " + v.getTypeName());
        }
    }

    /**
     * This name is the one reported for this value in the arithmetic error messages above.
     */
    public String getTypeName() { return "xdt:untypedAtomic"; }
}
