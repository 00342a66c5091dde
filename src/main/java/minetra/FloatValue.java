/*
 * Wraps one float and implements the numeric value operations on it: conversion to other Java
 * types, lexical output, integer extraction, arithmetic and rounding. Arithmetic with values of
 * type 302, 304 or 305 stays in float, while 303, 347 and 349 widen both sides to double and yield
 * a DoubleValue. Any other operand type raises a value error. The stored float is assigned only in
 * the constructors, so operations return new objects, except the half-to-even rounding methods,
 * which hand back this for infinite or NaN input.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A class that represents a float value
 */
public class FloatValue extends NonIntegerNumericValue {

    private float value;

    public FloatValue(float f) {
        value = f;
    }

    public FloatValue(String s) {
        value = SchemaValues.toFloat(s);
    }

    /**
     * Gives the same code as getValueType.
     */
    public short getNodeType() {
        return 302;
    }

    public short getValueType() {
        return 302;
    }

    /**
     * Zero of either sign and NaN both give false.
     */
    public boolean asBoolean() {
        return (value != 0.0f) && !Float.isNaN(value);
    }

    public float asFloat() {
        return value;
    }

    public double asDouble() {
        return (double) value;
    }

    /**
     * Goes through Float.toString, so 0.1f becomes 0.1 rather than the float's exact binary
     * expansion 0.100000001490116119384765625.
     */
    public BigDecimal asDecimal() {
        return new BigDecimal(Float.toString(value));
    }

    public String toString() {
        // zero keeps its sign
        if (value == 0.0) {
            // -0.0f compares equal to 0.0, so the sign can only be read from its string form
            // "-0.0".
            String res = String.valueOf(value);
            if (res.charAt(0) == '-') {
                return "-0";
            } else {
                return "0";
            }
        }
        // NaN fails this test and the range test below, since comparisons with NaN are false, so
        // it reaches doubleToString.
        if (value == Float.POSITIVE_INFINITY) {
            return "INF";
        } else if (value == Float.NEGATIVE_INFINITY) {
            return "-INF";
        }
        // values in this range are written in plain decimal notation
	if (Math.abs(value) >= 1E-6f && Math.abs(value) < 1E+6f)
            return SchemaValues.decimalToString(SchemaValues.trimTrailingZeros(asDecimal()));
	else
	    return SchemaValues.doubleToString(value);
    }

    /**
     * 3.0 gives 3 and 3.5 gives 0; NaN casts to 0 and fails the equality test, and 3e9 casts to
     * Integer.MAX_VALUE, which is unequal, so both give 0.
     */
    public int wholeIntOrZero() {
        int i = (int) value;
        if(value==i) 
            return i;
        else 
            return 0;
    }

   /**
    * 2.1 gives 3 and -2.1 gives -2; NaN gives 0.
    */
   public int ceilingInt() {
      return (int)Math.ceil((double)value);
    }

   /**
    * Truncates toward zero, so -2.7 gives -2.
    */
   public int truncatedInt() {
       return (int)value;
    }

    /**
     * Types 302, 304 and 305 stay in float arithmetic. Types 303, 347 and 349 widen both operands
     * to double and give a DoubleValue. Any other type throws 3902. The same table is used by
     * minus, multipliedBy, dividedBy and mod.
     */
    public XPathValue plus(XPathValue x2) {
        switch (x2.getValueType()) {
            case 302:
            case 304:
            case 305:
                return new FloatValue(asFloat() + x2.asFloat());
            case 303:
            case 347:
            case 349:
                // Widening is exact but exposes float error: 0.1f becomes 0.10000000149011612
                // before the double sum.
                return new DoubleValue(asDouble() + x2.asDouble());
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                        "Plus on imcompatible types " + getTypeName() + " and " + x2.getTypeName());
        }
    }

    public XPathValue minus(XPathValue x2) {
        switch (x2.getValueType()) {
            case 302:
            case 304:
            case 305:
                return new FloatValue(asFloat() - x2.asFloat());
            case 303:
            case 347:
            case 349:
                return new DoubleValue(asDouble() - x2.asDouble());
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                        "Minus on imcompatible types " + getTypeName() + " and " + x2.getTypeName());
        }
    }

    public XPathValue multipliedBy(XPathValue x2) {
        switch (x2.getValueType()) {
            case 302:
            case 304:
            case 305:
                return new FloatValue(asFloat() * x2.asFloat());
            case 303:
            case 347:
            case 349:
                return new DoubleValue(asDouble() * x2.asDouble());
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                        "Multiply on imcompatible types " + getTypeName() + " and " + x2.getTypeName());
        }
    }

    public XPathValue dividedBy(XPathValue x2) {
        switch (x2.getValueType()) {
            case 302:
            case 304:
            case 305:
                // Float division by zero raises nothing; it yields an infinity or NaN.
                return new FloatValue(asFloat() / x2.asFloat());
            case 303:
            case 347:
            case 349:
                return new DoubleValue(asDouble() / x2.asDouble());
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                        "Divide on imcompatible types " + getTypeName() + " and " + x2.getTypeName());
        }
    }

    public XPathValue mod(XPathValue x2) {
        switch (x2.getValueType()) {
            case 302:
            case 304:
            case 305:
                // Java's % keeps the dividend's sign: -5 mod 3 is -2.
                return new FloatValue(asFloat() % x2.asFloat());
            case 303:
            case 347:
            case 349:
                return new DoubleValue(asDouble() % x2.asDouble());
            default:
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                        "Mod on imcompatible types " + getTypeName() + " and " + x2.getTypeName());
        }
    }

    public XPathValue abs() {
	return new FloatValue(Math.abs(value));
    }

    public XPathValue floor() {
	return new FloatValue((float)Math.floor(value));
    }

    public XPathValue ceiling() {
	return new FloatValue((float)Math.ceil(value));
    }

    public XPathValue round() {
	// Adds 0.5 in double and floors, so halves go up: 2.5 gives 3, -2.5 gives -2.
	return new FloatValue((float) Math.floor(value + 0.5d));
    }

    public XPathValue roundHalfToEven() {
	// BigDecimal cannot hold infinities or NaN, so these are returned unchanged before conversion.
	if (Float.isInfinite(value)) return this;
	if (Float.isNaN(value)) return this;
	BigDecimal bigDecimal = new BigDecimal(value);
        try {
            // Rounds the float's exact binary value to scale 0 with ties to even: 2.5 gives 2, 3.5
            // gives 4, -2.5 gives -2.
            return new DoubleValue(bigDecimal.setScale(0, BigDecimal.ROUND_HALF_EVEN).floatValue());
        } catch (ArithmeticException ae) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "roundHalfToEven invoked with invalid argument");
        }
    }

    public XPathValue roundHalfToEvenAt(BigInteger precision) {
	if (Float.isInfinite(value)) return this;
	if (Float.isNaN(value)) return this;
	BigDecimal bigDecimal = new BigDecimal(value);
        try {
            // The precision is the decimal scale: 1 turns the exactly stored 2.25 into 2.2, and -1
            // turns 125 into 1.2E+2, that is 120.
            return new DoubleValue(bigDecimal.setScale(precision.intValue(), BigDecimal.ROUND_HALF_EVEN).floatValue());
        } catch (ArithmeticException ae) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "roundHalfToEven invoked with invalid argument");
        }
    }

    public String getTypeName() {
        return "xs:float";
    }

}
