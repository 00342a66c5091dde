package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * An item of the query data model: a simple (atomic) value or a node. SimpleValue holds the
 * atomic values, DomNode the nodes. The type codes are those of SimpleValue's table (301 boolean
 * ... 350 anyType); a node answers its DOM node type. It is the engine's side of the public
 * MinetraXQueryValueIf that query results are handed out as.
 */
public interface XPathValue extends MinetraXQueryValueIf {

    /** The node type of a node, the type code of a simple value. */
    short getNodeType();

    /** The type code that the arithmetic and comparisons dispatch on. */
    short getValueType();

    /** The type code of this value. */
    short getTypeCode();

    /** The name of this value's type, for messages. */
    String getTypeName();

    /** The node kind: the node type of a node, the type code of a simple value. */
    short getNodeKind();

    boolean matchesType(short type);

    boolean isNode();

    boolean isNumeric();

    DomNode asInternalNode();

    MinetraNodeIf asNode();

    NumericValue asNumber();

    AnyUriValue asAnyUri();

    boolean asBoolean();

    float asFloat();

    double asDouble();

    BigDecimal asDecimal();

    BigInteger asInteger();

    long asLong();

    int asInt();

    DateTimeValue asDateTime();

    XsdDate asDate();

    TimeValue asTime();

    GDayValue asGDay();

    GMonthDayValue asGMonthDay();

    GMonthValue asGMonth();

    GYearMonthValue asGYearMonth();

    GYearValue asGYear();

    Duration asDuration();

    YearMonthDurationValue asYearMonthDuration();

    DayTimeDuration asDayTimeDuration();

    AnySimpleTypeValue asAnySimpleTypeValue();

    UntypedAtomicValue asUntypedAtomicValue();

    /** The string value. */
    String asString();

    NotationValue asNotation();

    QNameValue toAttributeQName(NamespaceBindings.Scope scope);

    QNameValue toElementQName(NamespaceBindings.Scope scope);

    XPathValue getParentNode();

    /** The parent in the query data model: the DOM parent, but an attribute's owner element (AttrImpl). */
    default XPathValue getParentNodeImpl() { return getParentNode(); }

    /** The next sibling in the query data model: a text node's is the node after its text run (TextNode). */
    default XPathValue getNextSiblingImpl() { return getNextSibling(); }

    XPathValue getFirstChild();

    XPathValue getLastChild();

    XPathValue getNextSibling();

    XPathValue getPreviousSibling();

    XPathValue getOwnerDocument();

    NameTable getNamebase();

    /**
     * Negative, zero or positive as this value is less than, equal to or greater than v.
     */
    int compareWith(XPathValue v, Collator collation);

    boolean equalTo(XPathValue v, Collator collation);

    boolean notEqualTo(XPathValue v, Collator collation);

    /**
     * Each ordering name says what it computes: greaterThan is this &gt; v, notLessThan this
     * &gt;= v, lessThan this &lt; v, notGreaterThan this &lt;= v.
     */
    boolean greaterThan(XPathValue v, Collator collation);

    boolean notLessThan(XPathValue v, Collator collation);

    boolean lessThan(XPathValue v, Collator collation);

    boolean notGreaterThan(XPathValue v, Collator collation);

    /** Compares after turning untyped operands into strings. */
    boolean castEqualTo(XPathValue v, Collator collation);

    boolean castNotEqualTo(XPathValue v, Collator collation);

    boolean castGreaterThan(XPathValue v, Collator collation);

    boolean castNotLessThan(XPathValue v, Collator collation);

    boolean lessThanUncast(XPathValue v, Collator collation);

    boolean notGreaterThanUncast(XPathValue v, Collator collation);

    XPathValue plus(XPathValue v);

    XPathValue minus(XPathValue v);

    XPathValue multipliedBy(XPathValue v);

    XPathValue dividedBy(XPathValue v);

    XPathValue integerDivide(XPathValue v);

    XPathValue mod(XPathValue v);

    XPathValue toDouble();

    /** The Java object that this value stands for: the value itself for a simple value. */
    Object unwrap();

    // The names below are the ones some callers use for the members above; each stands for the
    // member it calls.

    default String typeName() { return getTypeName(); }

    default short typeCode() { return getValueType(); }

    default short getModelType() { return getTypeCode(); }

    default short getPrimitiveType() { return getTypeCode(); }

    default short getBaseType() { return getTypeCode(); }

    default short getTypeCode3() { return getTypeCode(); }

    default short getTypeCode4() { return getTypeCode(); }

    default short getDataType() { return getValueType(); }

    default short getType() { return getValueType(); }

    default boolean isOfType(short type) { return matchesType(type); }

    default TimeValue asTimeValue() { return asTime(); }

    default XsdDate asXsdDate() { return asDate(); }

    default DayTimeDuration toDayTimeDuration() { return asDayTimeDuration(); }

    default DomNode toNode() { return asInternalNode(); }

    default UntypedAtomicValue asUntypedAtomic() { return asUntypedAtomicValue(); }

    default AnySimpleTypeValue asAnySimpleType() { return asAnySimpleTypeValue(); }

    default XPathValue add(XPathValue v) { return plus(v); }

    default XPathValue divide(XPathValue v) { return dividedBy(v); }

    default boolean valueEqual(XPathValue v, Collator collation) { return equalTo(v, collation); }

    default boolean valueNotEqual(XPathValue v, Collator collation) { return notEqualTo(v, collation); }

    default boolean valueLessThan(XPathValue v, Collator collation) { return lessThan(v, collation); }

    default boolean valueGreaterOrEqual(XPathValue v, Collator collation) { return notLessThan(v, collation); }
}
