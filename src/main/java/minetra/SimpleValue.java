package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Abstract base class for all simple (non-node) values. 
 *
 */

public abstract class SimpleValue implements XPathValue{

    /**
     * lookup table for types
     */
    private static HashMap<ExpandedName, Short> typeCodes=new HashMap<ExpandedName, Short>();
    static {
        // Maps XML Schema type names to short type codes. anySimpleType and anyAtomicType share
        // 349, so the map is not one-to-one. Code 348, which matchesType accepts, has no entry
        // here.
        typeCodes.put(NamespaceBindings.xsName("boolean"), new Short((short) 301));
        typeCodes.put(NamespaceBindings.xsName("float"), new Short((short) 302));
        typeCodes.put(NamespaceBindings.xsName("double"), new Short((short) 303));
        typeCodes.put(NamespaceBindings.xsName("decimal"), new Short((short) 304));
        typeCodes.put(NamespaceBindings.xsName("integer"), new Short((short) 305));
        typeCodes.put(NamespaceBindings.xsName("long"), new Short((short) 306));
        typeCodes.put(NamespaceBindings.xsName("int"), new Short((short) 307));
        typeCodes.put(NamespaceBindings.xsName("short"), new Short((short) 308));
        typeCodes.put(NamespaceBindings.xsName("byte"), new Short((short) 309));
        typeCodes.put(NamespaceBindings.xsName("nonNegativeInteger"), new Short((short) 310));
        typeCodes.put(NamespaceBindings.xsName("unsignedLong"), new Short((short) 311));
        typeCodes.put(NamespaceBindings.xsName("unsignedInt"), new Short((short) 312));
        typeCodes.put(NamespaceBindings.xsName("unsignedShort"), new Short((short) 313));
        typeCodes.put(NamespaceBindings.xsName("unsignedByte"), new Short((short) 314));
        typeCodes.put(NamespaceBindings.xsName("positiveInteger"), new Short((short) 315));
        typeCodes.put(NamespaceBindings.xsName("nonPositiveInteger"), new Short((short) 316));
        typeCodes.put(NamespaceBindings.xsName("negativeInteger"), new Short((short) 317));
        typeCodes.put(NamespaceBindings.xsName("string"), new Short((short) 318));
        typeCodes.put(NamespaceBindings.xsName("normalizedString"), new Short((short) 319));
        typeCodes.put(NamespaceBindings.xsName("token"), new Short((short) 320));
        typeCodes.put(NamespaceBindings.xsName("language"), new Short((short) 321));
        typeCodes.put(NamespaceBindings.xsName("Name"), new Short((short) 322));
        typeCodes.put(NamespaceBindings.xsName("NCName"), new Short((short) 323));
        typeCodes.put(NamespaceBindings.xsName("ID"), new Short((short) 324));
        typeCodes.put(NamespaceBindings.xsName("IDREF"), new Short((short) 325));
        typeCodes.put(NamespaceBindings.xsName("IDREFS"), new Short((short) 326));
        typeCodes.put(NamespaceBindings.xsName("ENTITY"), new Short((short) 327));
        typeCodes.put(NamespaceBindings.xsName("ENTITIES"), new Short((short) 328));
        typeCodes.put(NamespaceBindings.xsName("NMTOKEN"), new Short((short) 329));
        typeCodes.put(NamespaceBindings.xsName("NMTOKENS"), new Short((short) 330));
        typeCodes.put(NamespaceBindings.xsName("anyURI"), new Short((short) 331));
        typeCodes.put(NamespaceBindings.xsName("QName"), new Short((short) 332));
        typeCodes.put(NamespaceBindings.xsName("NOTATION"), new Short((short) 333));
        typeCodes.put(NamespaceBindings.xsName("base64Binary"), new Short((short) 334));
        typeCodes.put(NamespaceBindings.xsName("hexBinary"), new Short((short) 335));
        typeCodes.put(NamespaceBindings.xsName("duration"), new Short((short) 336));
        // The two duration subtypes are in the xdt namespace. They take 346 and 345, above the
        // 337-344 date and time codes.
        typeCodes.put(NamespaceBindings.xdtName("dayTimeDuration"), new Short((short) 346));
        typeCodes.put(NamespaceBindings.xdtName("yearMonthDuration"), new Short((short) 345));
        typeCodes.put(NamespaceBindings.xsName("dateTime"), new Short((short) 337));
        typeCodes.put(NamespaceBindings.xsName("time"), new Short((short) 338));
        typeCodes.put(NamespaceBindings.xsName("date"), new Short((short) 339));
        typeCodes.put(NamespaceBindings.xsName("gYearMonth"), new Short((short) 340));
        typeCodes.put(NamespaceBindings.xsName("gYear"), new Short((short) 341));
        typeCodes.put(NamespaceBindings.xsName("gMonthDay"), new Short((short) 342));
        typeCodes.put(NamespaceBindings.xsName("gDay"), new Short((short) 343));
        typeCodes.put(NamespaceBindings.xsName("gMonth"), new Short((short) 344));
        typeCodes.put(NamespaceBindings.xsName("anyType"), new Short((short) 350));
        typeCodes.put(NamespaceBindings.xsName("anySimpleType"), new Short((short) 349));
        typeCodes.put(NamespaceBindings.xdtName("anyAtomicType"), new Short((short) 349));
        typeCodes.put(NamespaceBindings.xdtName("untypedAtomic"), new Short((short) 347));
    }
    
    /**
     * Default equalTo match
     */
    public boolean equals(Object arg0) {
        // Any XPathValue goes through castEqualTo with no collator, so untyped and anySimpleType
        // operands compare as strings. Other objects fall back to identity.
        if (arg0 instanceof XPathValue) {
            return castEqualTo((XPathValue) arg0, null);
        } else {
            return super.equals(arg0);
        }
    }
    
    /**
     * Returns the hashcode of the default (string) representation of this value.
     * If no string can be generated the default Object hashcode is returned.
     */
    public int hashCode() {
    	// toString may throw MinetraException for a value with no string form. In that case the
    	// identity hash is used, so hashCode does not pass that exception on.
    	try {
			return toString().hashCode();
		} catch (MinetraException e) {
			return super.hashCode();
		}
    }

    /**
     * Returns the type code of this value.
     * 
     * @see XPathValue#getTypeCode()
     */
    public short getValueType() {
        // A simple value's own type code is the one that its getNodeType gives.
        return getNodeType();
    }

    public short getTypeCode() {
        // This returns the value type, while matchesType compares the node type.
        return getValueType();
    }
    
    /**
     * Determines whether this value is matched by the given type.
     */
    public boolean matchesType(short type) {
        // Codes 350 (anyType), 349 (anySimpleType and anyAtomicType) and 348 match every simple
        // value. Any other code must equal this value's node type exactly.
        return getNodeType() == type || type == 350 || type == 349 || type==348;    	
    }
 
  
    /**
     * Returns this value as a number
     */
    public NumericValue asNumber() {
        // Non-numeric values refuse this conversion, and numeric subclasses override it. Every
        // refusal in this class uses error code 3902, with the string form and type name in the
        // message.
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Simple value \"" + toString() + " (" + getTypeName() + ")" + "\" is not a number");
    }

    /**
     * Resolves the string value of this value as an attribute name in the given scope.
     */
    public QNameValue toAttributeQName(NamespaceBindings.Scope scope) {
        // Reads the string form as a name in the given scope, using attribute-name resolution;
        // toElementQName uses element-name resolution.
        return QNameValue.resolveAttributeName(scope, asString());
    }

    /**
     * Resolves the string value of this value as an element name in the given scope.
     */
    public QNameValue toElementQName(NamespaceBindings.Scope scope) {
        return QNameValue.resolveElementName(scope, asString());
    }
    
    /**
     * Dummy method
     * @see XPathValue#isNode()
     */
    public boolean isNode() {
        return false;
    }
	/**
	 * Dummy method
	 * @see XPathValue#isNumeric()
	 */
	public boolean isNumeric() {
		return false;
	}



    /**
     * Dummy method
     * @see XPathValue#asInternalNode()
     */
    public DomNode asInternalNode() {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Simple value \"" + toString() + " (" + getTypeName() + ")" + "\" is not a Node");
    }

    public AnyUriValue asAnyUri() {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Simple value \"" + toString() + " (" + getTypeName() + ")" + "\" is not an anyUri");
    }

    /**
     * Dummy method
     * @see XPathValue#asBoolean()
     */
    public boolean asBoolean() {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Simple value \"" + toString() + " (" + getTypeName() + ")" + "\" is not a boolean");
    }

    /**
     * @see XPathValue#asFloat()
     */
    public float asFloat() {
        // The numeric conversions parse the string form. Any value whose string is a valid number
        // converts, whatever its type, and parse failures come from SchemaValues.
        return SchemaValues.toFloat(asString());
    }
    
    /**
     * @see XPathValue#asDouble()
     */
    public double asDouble() {
        return SchemaValues.toDouble(asString());
    }
    
    /**
     * @see XPathValue#asDecimal()
     */
    public BigDecimal asDecimal() {
        return SchemaValues.toDecimal(asString());
    }
    
    /**
     * @see XPathValue#asInteger()
     */
    public BigInteger asInteger() {
        return SchemaValues.toInteger(asString());
    }
    
    /**
     * @see XPathValue#asLong()
     */
    public long asLong() {
        return SchemaValues.toLong(asString());
    }
    
    /**
     * @see XPathValue#asInt()
     */
    public int asInt() {
        return SchemaValues.toInt(asString());
    }
    
    /**
     * Dummy method
     * @see XPathValue#asDateTime()
     */
    public DateTimeValue asDateTime() {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Simple value \"" + toString() + " (" + getTypeName() + ")" + "\" is not a dateTime");
    }

    /**
     * Dummy method
     * @see XPathValue#asDate()
     */
    public XsdDate asDate() {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Simple value \"" + toString() + " (" + getTypeName() + ")" + "\" is not a date");
    }

    /**
     * Dummy method
     * @see XPathValue#asTime()
     */
    public TimeValue asTime() {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Simple value \"" + toString() + " (" + getTypeName() + ")" + "\" is not a time");
    }

    /**
     * Dummy method
     * @see XPathValue#asGDay()
     */
    public GDayValue asGDay() {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Simple value \"" + toString() + " (" + getTypeName() + ")" + "\" is not a gDay");
    }

    /**
     * Dummy method
     * @see XPathValue#asGMonthDay()
     */
    public GMonthDayValue asGMonthDay() {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Simple value \"" + toString() + " (" + getTypeName() + ")" + "\" is not a gMonthDay");
    }

    /**
     * Dummy method
     * @see XPathValue#asGMonth()
     */
    public GMonthValue asGMonth() {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Simple value \"" + toString() + " (" + getTypeName() + ")" + "\" is not a gMonth");
    }

    /**
     * Dummy method
     * @see XPathValue#asGYearMonth()
     */
    public GYearMonthValue asGYearMonth() {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Simple value \"" + toString() + " (" + getTypeName() + ")" + "\" is not a gYearMonth");
    }

    /**
     * Dummy method
     * @see XPathValue#asGYear()
     */
    public GYearValue asGYear() {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Simple value \"" + toString() + " (" + getTypeName() + ")" + "\" is not a gYear");
    }

    /**
     * Dummy method
     * @see XPathValue#asDuration()
     */
    public Duration asDuration() {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Simple value \"" + toString() + " (" + getTypeName() + ")" + "\" is not a duration");
    }

    /**
     * Dummy method
     * @see XPathValue#asYearMonthDuration()
     */
    public YearMonthDurationValue asYearMonthDuration() {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Simple value \"" + toString() + " (" + getTypeName() + ")" + "\" is not a yearmonthduration");
    }

    /**
     * Dummy method
     * @see XPathValue#asDayTimeDuration()
     */
    public DayTimeDuration asDayTimeDuration() {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Simple value \"" + toString() + " (" + getTypeName() + ")" + "\" is not a daytimeduration");
    }
    
    /**
     * @see XPathValue#asAnySimpleTypeValue()
     */
    public AnySimpleTypeValue asAnySimpleTypeValue() {
        // Wraps the string form as it is, without decoding it.
        return new AnySimpleTypeValue(asString());
    }

    /**
     * @see XPathValue#asUntypedAtomicValue()
     */
    public UntypedAtomicValue asUntypedAtomicValue() {
        return new UntypedAtomicValue(asString());
    }

    /**
     * Returns the default string representation of this value.
     */
    public String asString() {
        // The numeric conversions and the cast comparisons read this method, so overriding it
        // changes all of them. hashCode reads toString directly instead.
        return toString();
    }

    /**
     * Dummy method
     * @see XPathValue#asNotation()
     */
    public NotationValue asNotation() {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Simple value \"" + toString() + " (" + getTypeName() + ")" + "\" is not a notation");
    }

    /**
     * Dummy method
     * @see XPathValue#getParentNode()
     */
    public XPathValue getParentNode() {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Simple value " + toString() + " (" + getTypeName() + ")" + " has no parent node");
    }

    /**
     * Dummy method 
     * @see XPathValue#getFirstChild()
     */
    public XPathValue getFirstChild() {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Simple value " + toString() + " (" + getTypeName() + ")" + " has no first child");
    }

    /**
     * Dummy method  
     * @see XPathValue#getLastChild()
     */
    public XPathValue getLastChild() {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Simple value " + toString() + " (" + getTypeName() + ")" + " has no last child");
    }

    /**
     * Dummy method 
     * @see XPathValue#getNextSibling()
     */
    public XPathValue getNextSibling() {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Simple value " + toString() + " (" + getTypeName() + ")" + " has no next sibling");
    }
    
    /**
     * Dummy method
     * @see XPathValue#getPreviousSibling() 
     */
    public XPathValue getPreviousSibling() {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Simple value " + toString() + " (" + getTypeName() + ")" + " has no previous sibling");
    }
    
    /**
     * Dummy method
     * @see XPathValue#getOwnerDocument()
     */
    public XPathValue getOwnerDocument() {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Simple value " + toString() + " (" + getTypeName() + ")" + " has no owner document");
    }
        
    /**
     * Dummy method
     * @see XPathValue#getNamebase()
     */
    public NameTable getNamebase() {
        // A simple value has no name table, so callers get null here rather than an exception.
        return null;
    }
    
    /**
     * Returns the node type of this value.
     */
    public short getNodeKind() {
        return getNodeType();
    }
    
    
    /**
     * Returns this value as a integer, compared to the given value v.<BR>
     * The semantics of comparison is not included here, and therefor
     * derived classes should overwrite this method with the specific
     * implementation.
     * @param v the value to be compared with
     * @exception  MinetraException is thrown as the types are not comparable here
     * @return a negative number if this value is less than given value, 
     * 0 if equal and a positive number if greater than the given value 
     * 
     */
    public int compareWith(XPathValue v, Collator ignore) {
        // The base comparisons throw for every operand, and subclasses that support ordering
        // override them.
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Comparison on uncomparable types "+getTypeName()+" and "+v.getTypeName() );
    } 
    
    /**
     * @see XPathValue#equalTo(XPathValue, Collator)
     */
    public boolean equalTo(XPathValue v, Collator collation) {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Comparison on uncomparable types "+getTypeName()+" and "+v.getTypeName() );
    }

    /**
     * @see XPathValue#notEqualTo(XPathValue, Collator)
     */
    public boolean notEqualTo(XPathValue v, Collator collation) {
      // Derived from equalTo, so it throws whenever equalTo does rather than returning true for
      // uncomparable types.
      return ! equalTo(v,collation);
    }

    /**
     * @see XPathValue#greaterThan(XPathValue, Collator)
     */
    public boolean greaterThan(XPathValue v, Collator collation) {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Comparison on uncomparable types "+getTypeName()+" and "+v.getTypeName() );    	
    }

    /**
     * @see XPathValue#notLessThan(XPathValue, Collator)
     */
    public boolean notLessThan(XPathValue v, Collator collation) {
        throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Comparison on uncomparable types "+getTypeName()+" and "+v.getTypeName() );    	
    }
    
	/**
	 * @see XPathValue#lessThan(XPathValue, Collator)
	 */
	public boolean lessThan(XPathValue v, Collator collation) {
		// The negation of notLessThan. For comparable values, not greater or equal means less
		// than.
		return !notLessThan(v, collation);
	}

	/**
	 * @see XPathValue#notGreaterThan(XPathValue, Collator)
	 */
	public boolean notGreaterThan(XPathValue v, Collator collation) {
		return !greaterThan(v, collation);
	}	

	/**
	 * @see XPathValue#castEqualTo(XPathValue, Collator)
	 */
    public boolean castEqualTo(XPathValue v, Collator collation) {
        // An operand of type 347 (untypedAtomic) or 349 becomes a StringValue before the
        // comparison, and each side is converted on its own. Example: untypedAtomic "5" against
        // string "5" becomes two strings, which then compare. The result always comes from the
        // equalTo of the converted left operand.
        XPathValue v1=this;
        XPathValue v2=v;
        if(v1.getNodeType()==347 || v1.getNodeType()==349 ) {
            v1=new StringValue(v1.asString());
        }
        if(v2.getNodeType()==347 || v2.getNodeType()==349 ) {
            v2=new StringValue(v2.asString());
        }
         return v1.equalTo(v2,collation);
    	
    }

	/**
	 * @see XPathValue#castNotEqualTo(XPathValue, Collator)
	 */
	public boolean castNotEqualTo(XPathValue v, Collator collation) {
		return !castEqualTo(v, collation);
	}

	/**
	 * @see XPathValue#castGreaterThan(XPathValue, Collator)
	 */
	public boolean castGreaterThan(XPathValue v, Collator collation) {
        // Same string conversion as castEqualTo, applied before greaterThan.
        XPathValue v1=this;
        XPathValue v2=v;
        if(v1.getNodeType()==347 || v1.getNodeType()==349 ) {
            v1=new StringValue(v1.asString());
        }
        if(v2.getNodeType()==347 || v2.getNodeType()==349 ) {
            v2=new StringValue(v2.asString());
        }
         return v1.greaterThan(v2,collation);
	}

	/**
	 * @see XPathValue#castNotLessThan(XPathValue, Collator)
	 */
	public boolean castNotLessThan(XPathValue v, Collator collation) {
        // Same string conversion as castEqualTo, applied before notLessThan.
        XPathValue v1=this;
        XPathValue v2=v;
        if(v1.getNodeType()==347 || v1.getNodeType()==349 ) {
            v1=new StringValue(v1.asString());
        }
        if(v2.getNodeType()==347 || v2.getNodeType()==349 ) {
            v2=new StringValue(v2.asString());
        }
         return v1.notLessThan(v2,collation);
	}
    
	/**
	 * @see XPathValue#lessThanUncast(XPathValue, Collator)
	 */
	public boolean lessThanUncast(XPathValue v, Collator collation) {
		// Unlike the cast variants, this converts neither operand to a string first.
		return !notLessThan(v, collation);
	}

	/**
	 * @see XPathValue#notGreaterThanUncast(XPathValue, Collator)
	 */
	public boolean notGreaterThanUncast(XPathValue v, Collator collation) {
		return !greaterThan(v, collation);
	}

    /**
     * @see XPathValue#plus(XPathValue)
     */
    public XPathValue plus(XPathValue v) {
         // The base type supports no arithmetic, so each operation throws unless a subclass
         // overrides it.
         throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Plus on imcompatible types "+getTypeName()+" and "+v.getTypeName() );    	
    }

    /**
     * @see XPathValue#minus(XPathValue)
     */
    public XPathValue minus(XPathValue v) {
         throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Minus on imcompatible types "+getTypeName()+" and "+v.getTypeName() );    	
    }

    /**
     * @see XPathValue#multipliedBy(XPathValue)
     */
    public XPathValue multipliedBy(XPathValue v) {
         throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Multiply on imcompatible types "+getTypeName()+" and "+v.getTypeName() );    	
    }

    /**
     * @see XPathValue#dividedBy(XPathValue)
     */
    public XPathValue dividedBy(XPathValue v) {
         throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Divide on imcompatible types "+getTypeName()+" and "+v.getTypeName() );    	
    }

    /**
     * @see XPathValue#integerDivide(XPathValue)
     */
    public XPathValue integerDivide(XPathValue v) {
         throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"IntegerDivide on imcompatible types "+getTypeName()+" and "+v.getTypeName() );    	
    }

    /**
     * @see XPathValue#mod(XPathValue)
     */
    public XPathValue mod(XPathValue v) {
         throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"Mod on imcompatible types "+getTypeName()+" and "+v.getTypeName() );    	
    }

    /**
     * @see XPathValue#toDouble()
     */
	public XPathValue toDouble() {
		// Goes through asDouble, so it succeeds only when the string form parses as a double.
		return new DoubleValue(asDouble());
	}
    
	/**
	 * @see XPathValue#unwrap()
	 */
	public Object unwrap() {
		// A simple value is its own unwrapped form.
		return this;
	}
	
	/**
	 * @param name
	 * @return the short type code of given name. Returns -1 when no such type exists.
	 */
	public static short typeCodeOf(ExpandedName name) {
		// An unknown name gives -1 here, not an exception.
		Short type = (Short) typeCodes.get(name);
		if (type == null) {
			return -1;
		} else {
			return type.shortValue();
		}
	}
    
    public static ExpandedName typeNameOf(short type) {
        // Scans the map in a line. For 349, either anySimpleType or anyAtomicType may come back,
        // because HashMap iteration order is unspecified. An unknown code gives null.
        Iterator i=typeCodes.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry=(Map.Entry)i.next();
            if (entry.getValue() != null && ((Short)entry.getValue()).shortValue() == type) {
                return (ExpandedName) entry.getKey();
            }
        }
        return null;
    }

	public MinetraNodeIf asNode() {
		// Delegates to asInternalNode, so a simple value throws error 3902 here as well.
		return asInternalNode();
	}

}
