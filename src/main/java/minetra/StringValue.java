package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

import java.math.BigDecimal;
import java.math.BigInteger;

/** This is the implementation of an Xpath string. */
public class StringValue extends SimpleValue {

    public String value;
    public short type;    

    public StringValue(String string) {
    	// Defaults to type code 318, which getNodeKind and getBaseType return for every instance.
    	this(string, (short) 318);
    }

    public StringValue(String string, short type) {
		// A null string is stored as the empty string.
		if (string == null) 
			string = "";
		// For codes 319 to 330 the string is validated and possibly normalized by SchemaValues
		// before storing; any other code keeps it unchanged.
		switch (type) {
			case 319:
				string = SchemaValues.validateNormalizedString(string);
				break;
			case 320:
				string = SchemaValues.validateToken(string);
				break;
			case 321:
				string = SchemaValues.validateString(string);
				break;
			case 322:
				string = SchemaValues.validateName(string);
				break;
			case 323:
				string = SchemaValues.validateNCName(string);
				break;
			case 324:
				string = SchemaValues.validateID(string);
				break;
			case 325:
				string = SchemaValues.validateIDRef(string);
				break;
			case 326:
				string = SchemaValues.validateIDRefs(string);
				break;
			case 327:
				string = SchemaValues.validateEntity(string);
				break;
			case 328:
				string = SchemaValues.validateEntities(string);
				break;
			case 329:
				string = SchemaValues.validateNmToken(string);
				break;
			case 330:
				string = SchemaValues.validateNmTokenChars(string);
				break;					
			default:
				break;
		}
    	value = string;
    	this.type = type;
    }
    
	/**
	 * @see org.w3c.dom.Node#getNodeType()
	 */
	public short getNodeType() {
		// Returns the derived type code given at construction, not always 318.
		return type;
	}
    
	/** Return a string-representation. */
	public String toString() {
		return value;
	}

    public short getNodeKind() {
        return 318;
    }
    
    public short getBaseType() {
    	return 318;
    }
    
    public short getTypeCode() {
    	return type;
    }
    
    /**
     * True when this value's type code equals typeCode or appears in its list below; 318, 348, 349
     * and 350 match any instance. A value of type 323 matches 319, 320, 322 and 323, but not 321
     * or 324.
     */
    public boolean matchesType(short typeCode) {
    	switch (typeCode) {
			case 318:
			case 348:
			case 349:
			case 350:
				return true;
			case 319:
				return type == 319 
					|| type == 320
					|| type == 321
					|| type == 322 
					|| type == 323
					|| type == 324
					|| type == 325
					|| type == 326
					|| type == 327
					|| type == 328
					|| type == 329
					|| type == 330;
			case 320: 
				return type == 320
					|| type == 321
					|| type == 322 
					|| type == 323
					|| type == 324
					|| type == 325
					|| type == 326
					|| type == 327
					|| type == 328
					|| type == 329
					|| type == 330;
			case 321:
				return type == 321;
			case 322:
				return type == 322 
					|| type == 323
					|| type == 324
					|| type == 325
					|| type == 326
					|| type == 327
					|| type == 328;
			case 323:
				return type == 323
					|| type == 324
					|| type == 325
					|| type == 326
					|| type == 327
					|| type == 328;
			case 324:
				return type == 324;
			case 325:
				return type == 325
					|| type == 326;
			case 326:
				return type == 326;
			case 327:
				return type == 327 
					|| type == 328;
			case 328:
				return type == 328;
			default:
				return false;
    	}		
    }
    
    
       
    /** Convert this to a boolean value. @return A boolean value */
    public boolean asBoolean() {
        return SchemaValues.toBoolean(value);
    }

    /** convert this to an anyUri value. @return an anyUri value */
    public AnyUriValue asAnyUri() {
    	return new AnyUriValue(value);
    }
    
    /** Convert this to a float value. @return A float value */
    public float asFloat() {
        return SchemaValues.toFloat(value);
    }
    
    /** Convert this to a double value. @return A double value */
    public double asDouble() {
        return SchemaValues.toDouble(value);
    }
    
    /** Convert this to a big decimal value. @return A big decimal value */
    public BigDecimal asDecimal() {
		return SchemaValues.toDecimal(value);
    }
    
    public BigInteger asInteger() {
    	return SchemaValues.toInteger(value);
    }
    
    public long asLong() {
    	return SchemaValues.toLong(value);
    }
    
    public int asInt() {
    	return SchemaValues.toInt(value);
    }
    
    public DateTimeValue asDateTime() {
    	return new DateTimeValue(value);
    }
    
    public XsdDate asDate() {
    	return new XsdDate(value);
    }
    
    public TimeValue asTime() {
    	return new TimeValue(value);
    }
    
    public GDayValue asGDay() {
    	return new GDayValue(value);
    }
    
    public GMonthDayValue asGMonthDay() {
    	return new GMonthDayValue(value);
    }
    
    public GMonthValue asGMonth() {
    	return new GMonthValue(value);
    }
    
    public GYearMonthValue asGYearMonth() {
    	return new GYearMonthValue(value);
    }
    
    public GYearValue asGYear() {
    	return new GYearValue(value);
    }
    
	public Duration asDuration() {
		return new Duration(value);
	}

	public YearMonthDurationValue asYearMonthDuration() {
		return new YearMonthDurationValue(value);
	}

	public DayTimeDuration asDayTimeDuration() {
		return new DayTimeDuration(value);
	}
	
	public AnySimpleTypeValue asAnySimpleTypeValue() {
		return new AnySimpleTypeValue(value);
	}
    /** Compare this string with another value. 	 
     * @param other The other value. @param collator The Collator for string comparision. @return a negative number if this is smaller than other, 0 if equal, and a positive number if this is bigger than other.
     */
    public int compareWith(XPathValue other, Collator collator) {
    	// Only base types 318, 349 and 347 are compared; any other type throws error 3902.
    	short modelType = other.getBaseType();
    	// only a few kinds of other values can be compared as strings
        if ((modelType == 318 
        || modelType == 349
        || modelType == 347)) {
            String s1 = this.asString();
            String s2 = other.asString();
            int cmp;
            // Without a collator, String.compareTo orders by UTF-16 code unit, so "B" sorts before
            // "a".
            if (collator == null) {
                cmp = s1.compareTo(s2);
            }
            else {
                cmp = collator.compare(s1, s2);
            }
            return cmp;
        }
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " + getTypeName() + " and " + other.getTypeName());
    }


 
    /** See if this string is equal to the other value. */
    public boolean equalTo(XPathValue other, Collator collator) {
        // With a collator, strings the collator ranks equal count as equal even when their
        // characters differ.
        return compareWith(other, collator) == 0;
    }

    /** See if this string sorts after the other value. */
    public boolean greaterThan(XPathValue other, Collator collator) {
        return compareWith(other, collator) > 0;
    }

    /** See if this string sorts after or equal to the other value. */
    public boolean notLessThan(XPathValue other, Collator collator) {
        return compareWith(other, collator) >= 0;
    }

    public String getTypeName() {
        return "xs:string";
    }
}
