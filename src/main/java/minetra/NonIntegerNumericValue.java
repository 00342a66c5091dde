/*
 * Converts to whole numbers through asDecimal().toBigInteger(); asLong and asInt keep only the
 * low-order bits when the value overflows.
 */
package minetra;

import java.math.BigInteger;

public abstract class NonIntegerNumericValue extends NumericValue {
	public NonIntegerNumericValue() {
	}

	public BigInteger asInteger() {
		return asDecimal().toBigInteger();
	}

	public long asLong() {
		return asInteger().longValue();
	}

	public int asInt() {
		return asInteger().intValue();
	}
}
