/*
 * Abstract base for numeric XPath values that leaves the rounding and integer conversions to
 * subclasses and implements comparison and integer division here. Every comparison method accepts
 * the other operand only when its type code is one of six listed codes; otherwise it throws
 * MinetraException. For accepted operands, it converts both sides with asDouble and orders them as
 * doubles. The result is either the raw -1/0/1 value or a boolean derived from it.
 */
package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

import java.math.BigInteger;

/*
 * A numeric value
 */
public abstract class NumericValue extends SimpleValue {
	
	public abstract int wholeIntOrZero();
	public abstract int ceilingInt();
	public abstract int truncatedInt();
	public abstract XPathValue abs();
	public abstract XPathValue floor();
	public abstract XPathValue ceiling();
	public abstract XPathValue round();
	public abstract XPathValue roundHalfToEven();
	
	public abstract XPathValue roundHalfToEvenAt(BigInteger bigInteger);

	@Override
	public NumericValue asNumber() {
		return this;
	}

	@Override
	public boolean isNumeric() {
		return true;
	}

	@Override
	public int compareWith(XPathValue other, Collator collator) {
		int cmp = 0;
		
		switch (other.getType()) {
		case 304:
		case 302:
		case 305:
		case 303:
		case 347:
		case 349:
			double d1 = asDouble();
			double d2 = other.asDouble();
			// The same three-way rule appears in the other comparison methods. If either side is
			// NaN, both tests are false, so the result is -1 (for example, NaN compared with 1.0
			// gives -1). Also, 0.0 and -0.0 compare equal.
			cmp = (d1 == d2 ? 0 : (d1 > d2 ? 1 : -1));
			break;
		default:
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
			"Comparison on uncomparable types " + getTypeName() + " and " + other.getTypeName());
		}
		
		return cmp;
	}

	@Override
	public boolean equalTo(XPathValue other, Collator collator) {
		int cmp = 0;
		
		switch (other.getType()) {
		case 304:
		case 302:
		case 305:
		case 303:
		case 347:
		case 349:
			double d1 = asDouble();
			double d2 = other.asDouble();
			cmp = (d1 == d2 ? 0 : (d1 > d2 ? 1 : -1));
			break;
		default:
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
					"Comparison on uncomparable types " + getTypeName() + " and " + other.getTypeName());
		}
		
		// A NaN operand never counts as equal, even to itself, because cmp is -1 in that case.
		return (cmp == 0);
	}

	@Override
	public boolean greaterThan(XPathValue other, Collator collator) {
		int cmp = 0;
		
		switch (other.getType()) {
		case 304:
		case 302:
		case 305:
		case 303:
		case 347:
		case 349:
			double d1 = asDouble();
			double d2 = other.asDouble();
			cmp = (d1 == d2 ? 0 : (d1 > d2 ? 1 : -1));
			break;
		default:
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
					"Comparison on uncomparable types " + getTypeName() + " and " + other.getTypeName());
		}
		
		return (cmp > 0);
	}

	@Override
	public boolean notLessThan(XPathValue other, Collator collator) {
		int cmp = 0;
		
		switch (other.getType()) {
		case 304:
		case 302:
		case 305:
		case 303:
		case 347:
		case 349:
			double d1 = asDouble();
			double d2 = other.asDouble();
			cmp = (d1 == d2 ? 0 : (d1 > d2 ? 1 : -1));
			break;
		default:
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
					"Comparison on uncomparable types " + getTypeName() + " and " + other.getTypeName());
		}
		
		// Because NaN yields -1, a NaN operand makes this return false.
		return (cmp >= 0);
	}

	@Override
	public XPathValue integerDivide(XPathValue other) {
		switch (other.getType()) {
		case 302:
		case 303:
		case 304:
		case 305:
		case 347:
		case 349:
			// Both operands pass through asInteger first, so the quotient comes from their integer
			// forms and is wrapped as an IntegerValue.
			return new IntegerValue(asInteger().divide(other.asInteger()));
		default:
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
					"IntegerDivide on imcompatible types " + getTypeName() + " and " + other.getTypeName());
		}
	}

	@Override
	public XPathValue toDouble() {
		// No conversion happens; the caller receives this same object.
		return this;
	}
}
