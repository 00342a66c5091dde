/*
 * Holds an integer value as an unbounded BigInteger plus a short type code; getTypeName names
 * codes 305 to 317 as xs:integer and its restricted subtypes. The string constructors parse
 * through SchemaValues according to the code, and matchesType tests the subtype hierarchy. The as*
 * methods convert the value, and asInt and asLong reject values out of range. The arithmetic
 * methods dispatch on the other operand's getValueType. Float, double and decimal operands widen
 * this value. Integer operands stay in BigInteger, except in division, which yields a decimal.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * An implementation for xs:integer and xs:int, xs:long, xs:short, etc.
 *
 */
public class IntegerValue extends NumericValue
{
	/** The actual value represented in a Java big integer. */
	private BigInteger value;

	/** The type of this value (xs:integer, xs:int, xs:long, etc.). */
	private short type;

	/**
	 * Stores the BigInteger as given, without checking it against anIntegerType.
	 */
	public IntegerValue(BigInteger aValue, short anIntegerType)
	{
		value = aValue;
		type = anIntegerType;
	}

	/**
	 * Defaults the type code to 305, which getTypeName reports as xs:integer.
	 */
	public IntegerValue(BigInteger aValue)
	{
		this(aValue, (short) 305);
	}

	public IntegerValue(long aValue, short anIntegerType)
	{
		this(BigInteger.valueOf(aValue), anIntegerType);
	}

	public IntegerValue(long aValue)
	{
		this(aValue, (short) 305);
	}

	public IntegerValue(String aString)
	{
		this(SchemaValues.toInteger(aString), (short) 305);
	}

	/** Constructor that parses the value as the given integer type. */
	public IntegerValue(String aString, short anIntegerType)
	{
		// Each code picks the SchemaValues parser for that subtype. The parsers that return Java
		// primitives are widened with BigInteger.valueOf, and the rest are assigned directly.
		switch (anIntegerType)
		{
			case 306:
				value = BigInteger.valueOf(SchemaValues.toLong(aString));
				break;
			case 307:
				value = BigInteger.valueOf(SchemaValues.toInt(aString));
				break;
			case 308:
				value = BigInteger.valueOf(SchemaValues.toShort(aString));
				break;
			case 309:
				value = BigInteger.valueOf(SchemaValues.toByte(aString));
				break;

			case 310:
				value = SchemaValues.toNonNegativeInteger(aString);
				break;
			case 311:
				value = SchemaValues.toUnsignedLong(aString);
				break;
			case 312:
				value = SchemaValues.toUnsignedInt(aString);
				break;
			case 313:
				value = BigInteger.valueOf(SchemaValues.toUnsignedShort(aString));
				break;
			case 314:
				value = BigInteger.valueOf(SchemaValues.toUnsignedByte(aString));
				break;
			case 315:
				value = SchemaValues.toPositiveInteger(aString);
				break;
			case 316:
				value = SchemaValues.toNonPositiveInteger(aString);
				break;
			case 317:
				value = SchemaValues.toNegativeInteger(aString);
				break;
			case 305:
				value = SchemaValues.toInteger(aString);
				break;
			default:
				break;
		}
		type = anIntegerType;
	}

	public short getNodeType()
	{
		return type;
	}

	/**
	 * Every subtype reports 305 here, so the arithmetic switches treat all integer subtypes alike,
	 * while getNodeType and getTypeCode keep the exact code.
	 */
	public short getValueType()
	{
		return 305;
	}

	public short getTypeCode()
	{
		return type;
	}

	/**
	 * True when this value's code equals theXsdType or lies below it in the hierarchy below. For
	 * example, code 308 matches requests for 306, 307 and 308 but not 309. Requests for 304, 305,
	 * 348, 349 or 350 match every integer value.
	 */
	public boolean matchesType(short theXsdType)
	{
		switch (theXsdType)
		{
			case 306:
				switch (type)
				{
					case 306:
					case 307:
					case 308:
					case 309:
						return true;
					default:
						return false;
				}
			case 307:
				switch (type)
				{
					case 307:
					case 308:
					case 309:
						return true;
					default:
						return false;
				}
			case 308:
				switch (type)
				{
					case 308:
					case 309:
						return true;
					default:
						return false;
				}
			case 309:
				return type == 309;

			case 310:
				switch (type)
				{
					case 310:
					case 311:
					case 312:
					case 313:
					case 314:
					case 315:
						return true;
					default:
						return false;
				}
			case 311:
				switch (type)
				{
					case 311:
					case 312:
					case 313:
					case 314:
						return true;
					default:
						return false;
				}
			case 312:
				switch (type)
				{
					case 312:
					case 313:
					case 314:
						return true;
					default:
						return false;
				}
			case 313:
				switch (type)
				{
					case 313:
					case 314:
						return true;
					default:
						return false;
				}
			case 314:
				return type == 314;

			case 315:
				return type == 315;
			case 316:
				switch (type)
				{
					case 316:
					case 317:
						return true;
					default:
						return false;
				}
			case 317:
				return type == 317;

			case 304:
			case 305:
			case 348:
			case 349:
			case 350:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Zero is false, and any other value, negative ones included, is true.
	 */
	public boolean asBoolean()
	{
		return !value.equals(BigInteger.ZERO);
	}

	public float asFloat()
	{
		return value.floatValue();
	}

	public double asDouble()
	{
		return value.doubleValue();
	}

	public BigDecimal asDecimal()
	{
		return new BigDecimal(value);
	}

	public BigInteger asInteger()
	{
		return value;
	}

	public long asLong()
	{
		// bitLength excludes the sign bit, so Long.MIN_VALUE (bitLength 63) passes, while 2^63
		// (bitLength 64) throws instead of wrapping in longValue.
		if (value.bitLength() > 63)
		{
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + value.toString() + "\" does not fit a long");
		}
		return value.longValue();
	}

	public int asInt()
	{
		// -2^31 has bitLength 31 and passes, while 2^31 has 32 and throws.
		if (value.bitLength() > 31)
		{
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + value.toString() + "\" does not fit an int");
		}
		return value.intValue();
	}

	public String toString()
	{
		return value.toString();
	}

	// properties

	public int wholeIntOrZero()
	{
		// An integer is already whole, so these three conversions reduce to asInt and throw for
		// values outside the int range rather than yield zero.
		return asInt();
	}

	public int ceilingInt()
	{
		return asInt();
	}

	public int truncatedInt()
	{
		return asInt();
	}

	public short getNodeKind()
	{
		return 305;
	}

	public XPathValue plus(XPathValue aValue)
	{
		// For two integers of any subtype, the sum is built with the one-argument constructor, so
		// an xs:short 3 plus an xs:byte 4 gives 7 with code 305.
		switch (aValue.getValueType())
		{
			case 302:
				return new FloatValue(asFloat() + aValue.asFloat());
			case 303:
			case 347:
			case 349:
				return new DoubleValue(asDouble() + aValue.asDouble());
			case 304:
				return new DecimalValue(asDecimal().add(aValue.asDecimal()));
			case 305:
				return new IntegerValue(asInteger().add(aValue.asInteger()));
			default:
				throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Plus on imcompatible types " + getTypeName() + " and " + aValue.getTypeName());
		}
	}

	public XPathValue minus(XPathValue aValue)
	{
		switch (aValue.getValueType())
		{
			case 302:
				return new FloatValue(asFloat() - aValue.asFloat());
			case 303:
			case 347:
			case 349:
				return new DoubleValue(asDouble() - aValue.asDouble());
			case 304:
				return new DecimalValue(asDecimal().subtract(aValue.asDecimal()));
			case 305:
				return new IntegerValue(asInteger().subtract(aValue.asInteger()));
			default:
				throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Minus on imcompatible types " + getTypeName() + " and " + aValue.getTypeName());
		}
	}

	public XPathValue multipliedBy(XPathValue aValue)
	{
		switch (aValue.getValueType())
		{
			case 302:
				return new FloatValue(asFloat() * aValue.asFloat());
			case 303:
			case 347:
			case 349:
				return new DoubleValue(asDouble() * aValue.asDouble());
			case 304:
				return new DecimalValue(asDecimal().multiply(aValue.asDecimal()));
			case 305:
				return new IntegerValue(asInteger().multiply(aValue.asInteger()));
			// For value types 345 and 346, the other operand computes the product with this value
			// as its argument.
			case 345:
			case 346:
				return aValue.multipliedBy(this);
			default:
				throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Multiply on imcompatible types " + getTypeName() + " and " + aValue.getTypeName());
		}
	}

	public XPathValue dividedBy(XPathValue aValue)
	{
		switch (aValue.getValueType())
		{
			case 302:
				return new FloatValue(asFloat() / aValue.asFloat());
			case 303:
			case 347:
			case 349:
				return new DoubleValue(asDouble() / aValue.asDouble());
			case 304:
			case 305:
				// Integer and decimal divisors both give a decimal quotient rounded half up to 100
				// fractional digits, so 1 div 3 is 0. followed by 100 threes. A zero divisor makes
				// BigDecimal.divide throw ArithmeticException.
				BigDecimal dividend = new BigDecimal(value);
				return new DecimalValue(dividend.divide(aValue.asDecimal(), 100, BigDecimal.ROUND_HALF_UP));
			default:
				throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Divide on imcompatible types " + getTypeName() + " and " + aValue.getTypeName());
		}
	}

	public XPathValue mod(XPathValue aValue)
	{
		switch (aValue.getValueType())
		{
			case 302:
				return new FloatValue(asFloat() % aValue.asFloat());
			case 303:
			case 347:
			case 349:
				return new DoubleValue(asDouble() % aValue.asDouble());
			case 304:
				// Computes a - trunc(a/b)*b with the quotient cut to scale 0 toward zero. For
				// example, 7 mod 2.5 gives 7 - 2*2.5 = 2.
				return new DecimalValue(asDecimal().subtract(asDecimal().divide(aValue.asDecimal(), 0, BigDecimal.ROUND_DOWN).multiply(aValue.asDecimal())));
			case 305:
				// BigInteger.divide truncates toward zero, so the remainder keeps the dividend's
				// sign: -7 mod 3 gives -7 - (-2*3) = -1. A zero divisor throws
				// ArithmeticException.
				BigInteger l = aValue.asInteger();
				return new IntegerValue(asInteger().subtract(asInteger().divide(l).multiply(l)));
			default:
				throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Mod on imcompatible types " + getTypeName() + " and " + aValue.getTypeName());
		}
	}

	public XPathValue abs()
	{
		return new IntegerValue(value.abs());
	}

	/**
	 * An integer is its own floor, ceiling and rounding at any precision, so these methods return
	 * this value with its subtype code unchanged.
	 */
	public XPathValue floor()
	{
		return this;
	}

	public XPathValue ceiling()
	{
		return this;
	}

	public XPathValue round()
	{
		return this;
	}

	public XPathValue roundHalfToEven()
	{
		return this;
	}

	public XPathValue roundHalfToEvenAt(BigInteger aPrecision)
	{
		return this;
	}

	public String getTypeName()
	{
		// Any code not listed falls to the default together with 305 and is named xs:integer.
		switch (type)
		{
			case 306:
				return "xs:long";
			case 307:
				return "xs:int";
			case 308:
				return "xs:short";
			case 309:
				return "xs:byte";

			case 310:
				return "xs:nonNegativeInteger";
			case 311:
				return "xs:unsignedLong";
			case 312:
				return "xs:unsignedInt";
			case 313:
				return "xs:unsignedShort";
			case 314:
				return "xs:unsignedByte";
			case 315:
				return "xs:positiveInteger";
			case 316:
				return "xs:nonPositiveInteger";
			case 317:
				return "xs:negativeInteger";

			default:
			case 305:
				return "xs:integer";
		}
	}
}
