/*
 * Wraps an xs:boolean as an immutable XPath value, with valueOf handing out one of two shared
 * instances. The numeric conversions map true to 1 and false to 0. Each comparison method first
 * checks the other operand's type code against 301, 347 or 349 and throws MinetraException for any
 * other code. It then orders the two values with false before true.
 */
package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * This class is a wrapper class for XPath 2.0 xs:boolean
 *
 */  
public class BooleanValue  extends SimpleValue {

    /**
     * These are the only two instances, because the constructor is private and valueOf returns one
     * of them, so two BooleanValues with the same value are the same object.
     */
    private static final BooleanValue TRUE = new BooleanValue(true);
    private static final BooleanValue FALSE = new BooleanValue(false);

    private final boolean value;

    private BooleanValue(boolean b) {
        value = b;
    }

    public static BooleanValue valueOf(boolean b) {
        return b ? TRUE : FALSE;
    }

    @Override
    public short getNodeType() {
        // This is the same code as getValueType. 301 is also one of the codes the comparison
        // methods accept from the other operand.
        return 301;
    }

    @Override
    public short getValueType() {
        return 301;
    }

    @Override
    public boolean asBoolean() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    @Override
    public float asFloat() {
        return value ? 1.0f : 0.0f;
    }

    @Override
    public double asDouble() {
        return value ? 1.0 : 0.0;
    }

    @Override
    public int compareWith(XPathValue other, Collator coll) {
        int cmp = 0;
        // The other operand must report type code 301, 347 or 349. Any other code makes every
        // comparison method here throw before a value is read.
        short type = other.typeCode();

        if ((type != 301) && (type != 347) && (type != 349)) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                    "Comparison on uncomparable types " + typeName() + " and "
                            + other.typeName());
        }

        // The other side is read through its own asBoolean, so a value with code 347 or 349 is
        // compared by whatever boolean it converts to.
        boolean otherValue = other.asBoolean();
        // False orders before true. This true and the other false gives 1, this false and the
        // other true gives -1, and equal values give 0.
        cmp = this.value == otherValue ? 0 : this.value ? 1 : -1;
        return cmp;
    }

    @Override
    public boolean equalTo(XPathValue other, Collator coll) {
        int cmp = 0;

        short type = other.typeCode();
        if ((type != 301) && (type != 347) && (type != 349)) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                    "Comparison on uncomparable types " + typeName() + " and "
                            + other.typeName());
        }

        boolean otherValue = other.asBoolean();
        cmp = this.value == otherValue ? 0 : this.value ? 1 : -1;
        return cmp == 0;
    }

    @Override
    public boolean greaterThan(XPathValue other, Collator coll) {
        int cmp = 0;
        short type = other.typeCode();

        if ((type != 301) && (type != 347) && (type != 349)) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                    "Comparison on uncomparable types " + typeName() + " and "
                            + other.typeName());
        }

        boolean otherValue = other.asBoolean();
        cmp = this.value == otherValue ? 0 : this.value ? 1 : -1;
        return cmp > 0;
    }

    @Override
    public boolean lessThan(XPathValue other, Collator coll) {
        int cmp = 0;
        short type = other.typeCode();

        if ((type != 301) && (type != 347) && (type != 349)) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                    "Comparison on uncomparable types " + typeName() + " and "
                            + other.typeName());
        }

        boolean otherValue = other.asBoolean();
        cmp = this.value == otherValue ? 0 : this.value ? 1 : -1;
        return cmp < 0;
    }

    @Override
    public String getTypeName() {
        return typeName();
    }

    public String typeName() {
        return "xs:boolean";
    }


    @Override
    public boolean notLessThan(XPathValue other, Collator coll) {
        short type = other.typeCode();

        if ((type != 301) && (type != 347) && (type != 349)) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                    "Comparison on uncomparable types " + typeName() + " and "
                            + other.typeName());
        }

        boolean otherValue = other.asBoolean();
        // The result is true unless this is false and the other is true. For example, false
        // against false gives true through the equality test.
        return ((this.value && !otherValue) || (this.value == otherValue));        
    }

    @Override
    public int asInt() {
        return this.value ? 1 : 0;
    }

    @Override
    public BigInteger asInteger() {
        return this.value ? BigInteger.ONE : BigInteger.ZERO;        
    }

    @Override
    public long asLong() {
        return this.value ? 1L : 0L;
    }

    /**
     * return a new int value for true (1) and false (0)
     */
     @Override
     public XPathValue toDouble() {
         return new IntegerValue(this.asInt());
     }

    /**
     * return BigDecimal(1.0) for true , BigDecimal(0.0) for false
     */
    @Override
    public BigDecimal asDecimal() {
        // new BigDecimal(1.0) holds the exact double value, so the results print as 1 and 0 with
        // scale 0.
        return this.value ? new BigDecimal(1.0) : new BigDecimal(0.0);
    }
    

}
