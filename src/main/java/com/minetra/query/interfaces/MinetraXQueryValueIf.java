package com.minetra.query.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Interface representing boxed atomic values in the XQuery type system
 */
public interface MinetraXQueryValueIf {

    /** Type constant */
    final short BOOLEAN = 301;
    /** Type constant */
    final short FLOAT = 302;
    /** Type constant */
    final short DOUBLE = 303;
    /** Type constant */
    final short DECIMAL = 304;
    /** Type constant */
    final short INTEGER = 305;
    /** Type constant */
    final short LONG = 306;
    /** Type constant */
    final short INT = 307;
    /** Type constant */
    final short SHORT = 308;
    /** Type constant */
    final short BYTE = 309;
    /** Type constant */
    final short NON_NEGATIVE_INTEGER = 310;
    /** Type constant */
    final short UNSIGNED_LONG = 311;
    /** Type constant */
    final short UNSIGNED_INT = 312;
    /** Type constant */
    final short UNSIGNED_SHORT = 313;
    /** Type constant */
    final short UNSIGNED_BYTE = 314;
    /** Type constant */
    final short POSITIVE_INTEGER = 315;
    /** Type constant */
    final short NON_POSITIVE_INTEGER = 316;
    /** Type constant */
    final short NEGATIVE_INTEGER = 317;
    /** Type constant */
    final short STRING = 318;
    /** Type constant */
    final short NORMALIZED_STRING = 319;
    /** Type constant */
    final short TOKEN = 320;
    /** Type constant */
    final short LANGUAGE = 321;
    /** Type constant */
    final short NAME = 322;
    /** Type constant */
    final short NCNAME = 323;
    /** Type constant */
    final short ID = 324;
    /** Type constant */
    final short IDREF = 325;
    /** Type constant */
    final short IDREFS = 326;
    /** Type constant */
    final short ENTITY = 327;
    /** Type constant */
    final short ENTITIES = 328;
    /** Type constant */
    final short NMTOKEN = 329;
    /** Type constant */
    final short NMTOKENS = 330;
    /** Type constant */
    final short ANY_URI = 331;
    /** Type constant */
    final short QNAME = 332;
    /** Type constant */
    final short NOTATION = 333;
    /** Type constant */
    final short BASE64_BINARY = 334;
    /** Type constant */
    final short HEX_BINARY = 335;
    /** Type constant */
    final short DURATION = 336;
    /** Type constant */
    final short DATE_TIME = 337;
    /** Type constant */
    final short TIME = 338;
    /** Type constant */
    final short DATE = 339;
    /** Type constant */
    final short G_YEAR_MONTH = 340;
    /** Type constant */
    final short G_YEAR = 341;
    /** Type constant */
    final short G_MONTH_DAY = 342;
    /** Type constant */
    final short G_DAY = 343;
    /** Type constant */
    final short G_MONTH = 344;
    /** Type constant */
    final short YEAR_MONTH_DURATION = 345;
    /** Type constant */
    final short DAY_TIME_DURATION = 346;
    /** Type constant */
    final short UNTYPED_ATOMIC = 347;
    /** Type constant */
    final short ANY_ATOMIC_TYPE = 348;
    /** Type constant */
    final short ANY_SIMPLE_TYPE = 349;
    /** Type constant */
    final short ANY_TYPE = 350;

    /**
     * Return the type of this atomic value, as one of the type constants.
     * @return the type
     */
    public short getNodeType();

    /**
     * @return true when this object is an instance of {@link MinetraNodeIf}
     */
    public boolean isNode();

    /**
     * Return xml node
     * @return the node
     */
    public MinetraNodeIf asNode();

    /**
     * Extract as boolean value
     * @return the boolean value
     */
    public boolean asBoolean();

    /**
     * Extract as float value
     * @return the float value
     */
    public float asFloat();

    /**
     * Extract as double value
     * @return the double value
     */
    public double asDouble();

    /**
     * Extract as decimal number
     * @return the decimal number
     */
    public BigDecimal asDecimal();

    /**
     * Extract as an integer value
     * @return the integer value
     */
    public BigInteger asInteger();

    /**
     * Extract as long value
     * @return the long value
     */
    public long asLong();

    /**
     * Extract as int value
     * @return the int value
     */
    public int asInt();

    /**
     * Convert this item to a string.
     * @return A string representation
     */
    public String asString();

}
