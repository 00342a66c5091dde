package minetra;

import com.minetra.error.MinetraException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * An xs:decimal value; its type code is 304.
 */
public class DecimalValue extends NonIntegerNumericValue {

    private BigDecimal value;

    public DecimalValue(BigDecimal v) {
        value = v;
    }

    public DecimalValue(String s) {
        value = SchemaValues.toDecimal(s);
    }

    public short getNodeType() {
        return 304;
    }

    public short getValueType() {
        return 304;
    }

    public String getTypeName() {
        return "xs:decimal";
    }

    public BigDecimal asDecimal() {
        return value;
    }

    public double asDouble() {
        return value.doubleValue();
    }

    public float asFloat() {
        return value.floatValue();
    }

    public boolean asBoolean() {
        return value.signum() != 0;
    }

    /**
     * Written without trailing fraction zeros and without exponent.
     */
    public String toString() {
        return SchemaValues.decimalToString(SchemaValues.trimTrailingZeros(value));
    }

    /**
     * Returns the value as an int if it is integral, otherwise 0.
     */
    public int wholeIntOrZero() {
        if (value.signum() == 0 || value.stripTrailingZeros().scale() <= 0) {
            return value.intValue();
        }
        return 0;
    }

    /**
     * Returns the value rounded up to an int.
     */
    public int ceilingInt() {
        return value.setScale(0, BigDecimal.ROUND_CEILING).intValue();
    }

    /**
     * Returns the value truncated to an int.
     */
    public int truncatedInt() {
        return value.intValue();
    }

    /**
     * Returns the absolute value.
     */
    public XPathValue abs() {
        return new DecimalValue(value.abs());
    }

    /**
     * Returns the value rounded down.
     */
    public XPathValue floor() {
        return new DecimalValue(value.setScale(0, BigDecimal.ROUND_FLOOR));
    }

    /**
     * Returns the value rounded up.
     */
    public XPathValue ceiling() {
        return new DecimalValue(value.setScale(0, BigDecimal.ROUND_CEILING));
    }

    /**
     * Returns the value rounded to the nearest integer, halves upward: 2.5 gives 3, -2.5 gives -2.
     */
    public XPathValue round() {
        return new DecimalValue(value.add(new BigDecimal("0.5")).setScale(0, BigDecimal.ROUND_FLOOR));
    }

    /**
     * Rounds half to even with no fraction digits.
     */
    public XPathValue roundHalfToEven() {
        return new DecimalValue(value.setScale(0, BigDecimal.ROUND_HALF_EVEN));
    }

    /**
     * Rounds half to even with the given number of fraction digits.
     */
    public XPathValue roundHalfToEvenAt(BigInteger precision) {
        return new DecimalValue(value.setScale(precision.intValue(), BigDecimal.ROUND_HALF_EVEN));
    }

    public XPathValue plus(XPathValue v) {
        switch (v.getValueType()) {
            case 302:
                return new FloatValue(asFloat() + v.asFloat());
            case 303:
            case 347:
            case 349:
                return new DoubleValue(asDouble() + v.asDouble());
            case 304:
            case 305:
                return new DecimalValue(value.add(v.asDecimal()));
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Plus on imcompatible types " + getTypeName() + " and " + v.getTypeName());
        }
    }

    public XPathValue minus(XPathValue v) {
        switch (v.getValueType()) {
            case 302:
                return new FloatValue(asFloat() - v.asFloat());
            case 303:
            case 347:
            case 349:
                return new DoubleValue(asDouble() - v.asDouble());
            case 304:
            case 305:
                return new DecimalValue(value.subtract(v.asDecimal()));
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Minus on imcompatible types " + getTypeName() + " and " + v.getTypeName());
        }
    }

    public XPathValue multipliedBy(XPathValue v) {
        switch (v.getValueType()) {
            case 302:
                return new FloatValue(asFloat() * v.asFloat());
            case 303:
            case 347:
            case 349:
                return new DoubleValue(asDouble() * v.asDouble());
            case 304:
            case 305:
                return new DecimalValue(value.multiply(v.asDecimal()));
            case 345:
            case 346:
                // A duration multiplies itself by a number.
                return v.multipliedBy(this);
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Multiply on imcompatible types " + getTypeName() + " and " + v.getTypeName());
        }
    }

    public XPathValue dividedBy(XPathValue v) {
        switch (v.getValueType()) {
            case 302:
                return new FloatValue(asFloat() / v.asFloat());
            case 303:
            case 347:
            case 349:
                return new DoubleValue(asDouble() / v.asDouble());
            case 304:
            case 305:
                // Rounded half up to 100 fraction digits, as the integer division does.
                return new DecimalValue(value.divide(v.asDecimal(), 100, BigDecimal.ROUND_HALF_UP));
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Divide on imcompatible types " + getTypeName() + " and " + v.getTypeName());
        }
    }

    public XPathValue mod(XPathValue v) {
        switch (v.getValueType()) {
            case 302:
                return new FloatValue(asFloat() % v.asFloat());
            case 303:
            case 347:
            case 349:
                return new DoubleValue(asDouble() % v.asDouble());
            case 304:
            case 305:
                // The quotient is truncated toward zero, so the result takes the dividend's sign.
                BigDecimal divisor = v.asDecimal();
                return new DecimalValue(value.subtract(value.divide(divisor, 0, BigDecimal.ROUND_DOWN).multiply(divisor)));
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Mod on imcompatible types " + getTypeName() + " and " + v.getTypeName());
        }
    }
}
