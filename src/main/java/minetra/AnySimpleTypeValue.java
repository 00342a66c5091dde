/*
 * Holds an untyped string value and converts it on demand to the other value types by parsing its
 * text through SchemaValues or a value-type constructor. When the other operand has type code 349
 * or 347, comparisons work on the two raw strings; any other operand is asked to do the comparison
 * with the operands reversed. The arithmetic methods parse both operands as doubles and return a
 * DoubleValue. For operand types outside their accepted list, they throw MinetraException.
 */
package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Representation of a string XPath value.
 *
 */
public class AnySimpleTypeValue extends SimpleValue {

    /**
     * The text exactly as given. Every conversion and comparison starts from it, and nothing in
     * this class changes it after construction.
     */
    private String value;


    /**
     * Cast a <i>String</i> into an XPathValue.
     *
     * @param s the string value.
     */
    public AnySimpleTypeValue(String s) {
        this.value = s;
    }

    public short getNodeType() {
        // Same code as getValueType. The comparison methods test the other operand's getValueType
        // for 349 (or 347) to take the string path.
        return 349;
    }

    public short getValueType() {
        return 349;
    }

    public AnyUriValue asAnyUri() {
        return new AnyUriValue(value);
    }

    /**
     * Each numeric cast parses the text again on every call through the matching SchemaValues
     * method. No result is cached.
     */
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

    /**
     * The date, time and duration casts hand the text to the target type's constructor, which does
     * the parsing. Duration's string constructor, for example, throws MinetraException on text
     * such as "P1Y2".
     */
    public DateTimeValue asDateTime() {
        return new DateTimeValue(this.asString());
    }

    public XsdDate asDate() {
        return new XsdDate(this.asString());
    }

    public TimeValue asTime() {
        return new TimeValue(this.asString());
    }

    public GDayValue asGDay() {
        return new GDayValue(this.asString());
    }

    public GMonthDayValue asGMonthDay() {
        return new GMonthDayValue(this.asString());
    }

    public GMonthValue asGMonth() {
        return new GMonthValue(this.asString());
    }

    public GYearMonthValue asGYearMonth() {
        return new GYearMonthValue(this.asString());
    }

    public GYearValue asGYear() {
        return new GYearValue(this.asString());
    }

    public Duration asDuration() {
        return new Duration(this.asString());
    }

    public YearMonthDurationValue asYearMonthDuration() {
        return new YearMonthDurationValue(this.asString());
    }

    public DayTimeDuration asDayTimeDuration() {
        return new DayTimeDuration(this.asString());
    }

    public String asString() {
        return value;
    }

    public String toString() {
        return value;
    }

    /**
     * The name of this value's type, as used in error messages.
     */
    public String getTypeName() {
        return "xs:anySimpleType";
    }

    public AnySimpleTypeValue asAnySimpleTypeValue() {
        return this;
    }

    /**
     * Returns a negative, zero or positive int. With no collator the strings compare by
     * String.compareTo, so "b" against "a" gives a positive result; otherwise the ICU collator
     * decides. For other operand types, the other value compares itself against this one and the
     * sign is flipped, so the result still reads as this relative to v.
     */
    public int compareWith(XPathValue v, Collator collator) {
        int cmp = 0;
        switch (v.getValueType()) {
            case 349:
            case 347:
                String s1 = asString();
                String s2 = v.asString();
                if (collator == null)
                    cmp = s1.compareTo(s2);
                else
                    cmp = collator.compare(s1, s2);
                return cmp;
            default:
                return -1 * v.compareWith(this, collator);
        }
    }


    /**
     * Equal when the chosen comparison gives zero, so with a collator two different strings can be
     * equal if it ranks them the same. Other operand types decide equality themselves; equality
     * needs no operand swap.
     */
    public boolean equalTo(XPathValue v, Collator collator) {
        int cmp = 0;
        switch (v.getValueType()) {
            case 349:
            case 347:
                String s1 = asString();
                String s2 = v.asString();
                if (collator == null)
                    cmp = s1.compareTo(s2);
                else
                    cmp = collator.compare(s1, s2);
                return cmp == 0;
            default:
                return v.equalTo(this, collator);
        }
    }

    /**
     * Strictly greater by the same string comparison. For other types, this > v is rewritten as v
     * < this and delegated.
     */
    public boolean greaterThan(XPathValue v, Collator collator) {
        int cmp = 0;
        switch (v.getValueType()) {
            case 349:
            case 347:
                String s1 = asString();
                String s2 = v.asString();
                if (collator == null)
                    cmp = s1.compareTo(s2);
                else
                    cmp = collator.compare(s1, s2);
                return cmp > 0;
            default:
                return v.lessThan(this, collator);
        }
    }

    /**
     * Greater than or equal. For other types, this is rewritten as v <= this through
     * notGreaterThan.
     */
    public boolean notLessThan(XPathValue v, Collator collator) {
        int cmp = 0;
        switch (v.getValueType()) {
            case 349:
            case 347:
                String s1 = asString();
                String s2 = v.asString();
                if (collator == null)
                    cmp = s1.compareTo(s2);
                else
                    cmp = collator.compare(s1, s2);
                return cmp >= 0;
            default:
                return v.notGreaterThan(this, collator);
        }
    }

    /**
     * Accepts operand type codes 302 to 305, 347 and 349, and both sides are parsed as doubles.
     * For example, "3" plus "4" yields a DoubleValue of 7.0.
     */
    public XPathValue plus(XPathValue v) {
        switch (v.getValueType()) {
            case 302:
            case 303:
            case 304:
            case 305:
            case 347:
            case 349:
                return new DoubleValue(this.asDouble() + v.asDouble());
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Plus on imcompatible types " + this.getTypeName() + " and " + v.getTypeName());
        }
    }

    public XPathValue minus(XPathValue v) {
        switch (v.getValueType()) {
            case 302:
            case 303:
            case 304:
            case 305:
            case 347:
            case 349:
                return new DoubleValue(this.asDouble() - v.asDouble());
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Minus on imcompatible types " + this.getTypeName() + " and " + v.getTypeName());
        }
    }

    public XPathValue multipliedBy(XPathValue v) {
        switch (v.getValueType()) {
            case 302:
            case 303:
            case 304:
            case 305:
            case 347:
            case 349:
                return new DoubleValue(this.asDouble() * v.asDouble());
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Multiply on imcompatible types " + this.getTypeName() + " and " + v.getTypeName());
        }
    }

    public XPathValue dividedBy(XPathValue v) {
        switch (v.getValueType()) {
            case 302:
            case 303:
            case 304:
            case 305:
            case 347:
            case 349:
                // Java double division: a zero divisor gives Infinity or NaN rather than an
                // exception, so "1" divided by "0" gives Infinity.
                return new DoubleValue(this.asDouble() / v.asDouble());
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Divide on imcompatible types " + this.getTypeName() + " and " + v.getTypeName());
        }
    }

    /**
     * Always throws, whatever the operand type.
     */
    public XPathValue integerDivide(XPathValue v) {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "IntegerDivide on imcompatible types " + this.getTypeName() + " and " + v.getTypeName());
    }

    public XPathValue mod(XPathValue v) {
        switch (v.getValueType()) {
            case 302:
            case 303:
            case 304:
            case 305:
            case 347:
            case 349:
                // Double remainder with the sign of the dividend: "7" mod "3" gives 1.0.
                return new DoubleValue(this.asDouble() % v.asDouble());
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Mod on imcompatible types " + this.getTypeName() + " and " + v.getTypeName());
        }
    }
}
