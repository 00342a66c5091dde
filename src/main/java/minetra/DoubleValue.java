package minetra;

import com.minetra.error.MinetraException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * An instance of this class represents a double value.
 */
public class DoubleValue extends NonIntegerNumericValue {

    private double value;

    /**
     * Maps this double value to a double. It maps it without losing information, so
     * that
     * <code>asDouble() == value</code>
     *
     * @return value as a Double
     */
    public double asDouble() {
        return value;
    }

    /**
     * Maps this double value to a big decimal built from its string representation.
     *
     * @return value as a BigDecimal
     */
    public BigDecimal asDecimal() {
        // Going through Double.toString gives the shortest decimal, so 0.1 becomes 0.1 rather than
        // its exact binary expansion. NaN and infinities make the BigDecimal constructor throw
        // NumberFormatException.
        return new BigDecimal(Double.toString(value));
    }

    /**
     * asBoolean() returns the boolean value of this numeric value. It returns false when the value is 0 or NaN, otherwise true
     *
     * @return boolean value of the double
     */
    public boolean asBoolean() {
        return value != 0.0 && !Double.isNaN(value);
    }

    /**
     * Maps this value to a float by a narrowing cast.
     *
     * @return value as a Float
     */
    public float asFloat() {
        return (float) value;
    }

    /**
     * Returns the value as an int if it is integral, otherwise 0.
     */
    public int wholeIntOrZero() {
        // The cast saturates and maps NaN to 0. So 3e10 becomes Integer.MAX_VALUE, fails the
        // equality test and gives 0. For example, 4.0 gives 4 and 2.5 gives 0.
        int i = (int) value;
        if (value == i) {
            return i;
        } else {
            return 0;
        }
    }

    /**
     * Returns the value rounded up to an int.
     */
    public int ceilingInt() {
        // For example, 2.1 gives 3 and -0.5 gives 0; NaN gives 0 and out-of-range values clamp to
        // the int limits.
        return (int) Math.ceil(value);
    }

    /**
     * Returns the value truncated to an int.
     */
    public int truncatedInt() {
        // Truncates toward zero, so -2.7 gives -2.
        return (int) value;
    }

    /**
     * Returns this + v.asDouble()
     *
     * @param v value to add to this value
     * @return result of the addition
     */
    public XPathValue plus(XPathValue v) {
        // Every accepted operand goes through asDouble, so the result is always a DoubleValue; 303
        // is this class's own type code.
        switch (v.getDataType()) {
            case 302:
            case 303:
            case 304:
            case 305:
            case 347:
            case 349:
                return new DoubleValue(this.asDouble() + v.asDouble());
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Plus on imcompatible types " + getTypeName() + " and " + v.getTypeName());
    }

    /**
     * Returns this - v.asDouble()
     *
     * @param v value to subtract from this value
     * @return result of the minus
     */
    public XPathValue minus(XPathValue v) {
        switch (v.getDataType()) {
            case 302:
            case 303:
            case 304:
            case 305:
            case 347:
            case 349:
                return new DoubleValue(this.asDouble() - v.asDouble());
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Minus on imcompatible types " + getTypeName() + " and " + v.getTypeName());
    }

    /**
     * Returns the result of the multiplication of this and v.
     *
     * @param v another numeric value
     * @return this * v
     */
    public XPathValue multipliedBy(XPathValue v) {
        switch (v.getDataType()) {
            case 302:
            case 303:
            case 304:
            case 305:
            case 347:
            case 349:
                return new DoubleValue(this.asDouble() * v.asDouble());
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Multiply on imcompatible types " + getTypeName() + " and " + v.getTypeName());
    }

    /**
     * Returns the result of the division of this and v.
     *
     * @param v another numeric value
     * @return this / v
     */
    public XPathValue dividedBy(XPathValue v) {
        switch (v.getDataType()) {
            case 302:
            case 303:
            case 304:
            case 305:
            case 347:
            case 349:
                // Division by zero yields infinity or NaN, never an exception.
                return new DoubleValue(this.asDouble() / v.asDouble());
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Divide on imcompatible types " + getTypeName() + " and " + v.getTypeName());
    }

    /**
     * Returns the result of the modulo of this and v.
     *
     * @param v another numeric value
     * @return this % v
     */
    public XPathValue mod(XPathValue v) {
        switch (v.getDataType()) {
            case 302:
            case 303:
            case 304:
            case 305:
            case 347:
            case 349:
                // The Java remainder keeps the sign of the dividend, so -5.5 % 2 is -1.5.
                return new DoubleValue(this.asDouble() % v.asDouble());
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Mod on imcompatible types " + getTypeName() + " and " + v.getTypeName());
    }

    /**
     * Returns the absolute value.
     */
    public XPathValue abs() {
        return new DoubleValue(Math.abs(value));
    }

    /**
     * Returns the value rounded down.
     */
    public XPathValue floor() {
        return new DoubleValue(Math.floor(value));
    }

    /**
     * Returns the value rounded up.
     */
    public XPathValue ceiling() {
        return new DoubleValue(Math.ceil(value));
    }

    /**
     * Returns the value rounded to the nearest integer.
     */
    public XPathValue round() {
        // Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2.
        return Double.isNaN(value) || Math.abs(value) >= 0x1p52 ? this : new DoubleValue(Math.round(value));
    }

    /**
     * Rounds half to even with no fraction digits; infinities and NaN are returned unchanged.
     */
    public XPathValue roundHalfToEven() {
        // These checks are needed because new BigDecimal(double) throws NumberFormatException for
        // infinities and NaN.
        if (Double.isInfinite(value)) {
            return this;
        } else if (Double.isNaN(value)) {
            return this;
        } else {
            // The exact binary value is rounded, so 0.5 gives 0, 1.5 gives 2 and 2.5 gives 2.
            BigDecimal bigDecimal = new BigDecimal(this.value);
            try {
                return new DoubleValue(bigDecimal.setScale(0, BigDecimal.ROUND_HALF_EVEN).doubleValue());
            } catch (ArithmeticException ae) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "roundHalfToEven invoked with invalid argument");
            }
        }
    }

    /**
     * Rounds half to even with the given number of fraction digits; infinities and NaN are returned unchanged.
     *
     * @param precision number of fraction digits
     */
    public XPathValue roundHalfToEvenAt(BigInteger precision) {
        if (Double.isInfinite(value)) {
            return this;
        } else if (Double.isNaN(value)) {
            return this;
        } else {
            BigDecimal bigDecimal = new BigDecimal(this.value);
            try {
                // The exact binary value is rounded, so 2.675 with precision 2 gives 2.67 because
                // the stored double lies just below 2.675. A negative precision rounds left of the
                // point: 125 with -1 gives 120.
                return new DoubleValue(bigDecimal.setScale(precision.intValue(), BigDecimal.ROUND_HALF_EVEN).doubleValue());
            } catch (ArithmeticException ae) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "roundHalfToEven invoked with invalid argument");
            }
        }
    }

    public DoubleValue(double v) {
        value = v;

    }

    public DoubleValue(String v) {
        value = SchemaValues.toDouble(v);

    }

    public short getNodeType() {
        return 303;
    }

    public short getDataType() {
        return 303;
    }

    /**
     * Returns the string representation of this xs:double.
     * Zero gives "0" or "-0", infinities give "INF" and "-INF", values with an absolute value
     * from 1.0E-6 up to but excluding 1.0E6 are written as decimals, all others in scientific notation.
     */
    public String toString() {
        // -0.0 == 0 is true, so the sign has to be read from the string form.
        if (value == 0) {
            //differentiate between positive and negative zero
            String res = String.valueOf(value);
            if (res.charAt(0) == '-') {
                return "-0";
            } else {
                return "0";
            }
        } else if (value == Double.POSITIVE_INFINITY) {
            return "INF";
        } else if (value == Double.NEGATIVE_INFINITY) {
            return "-INF";
        } else if (Math.abs(value) >= 1.0E-6 && Math.abs(value) < 1000000) {
            return SchemaValues.decimalToString(SchemaValues.trimTrailingZeros(this.asDecimal()));
        } else {
            return SchemaValues.doubleToString(value);
        }
    }

    public String getTypeName() {
        return "xs:double";
    }
}
