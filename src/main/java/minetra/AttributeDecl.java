/*
 * Holds one attribute declaration: its numeric type, usage, default value, enumeration text,
 * attribute name and owning element name. Equality and hashing use only the attribute name and the
 * owner element name, so two declarations of the same attribute on the same element are equal even
 * when their type or default differs.
 */
package minetra;

public class AttributeDecl {

    private int type;
    private short usage;
    private String defaultValue;
    private String enumeration;
    private String attrName;
    private String ownerElementName;

    public AttributeDecl(String attrName, String ownerElementName, int type, short usage, String defaultValue, String enum_) {
        this.attrName = attrName;
        this.ownerElementName = ownerElementName;
        this.type = type;
        this.usage = usage;
        this.defaultValue = defaultValue;
        this.enumeration = enum_;
    }

    /** Get the type name of the attribute. */
    public String getTypeName() {
        return AttrImpl.attrTypeName(type);
    }

    public int getType() {
        return type;
    }

    public short getUsage() {
        return usage;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getEnumeration() {
        return enumeration;
    }

    /** Get the name of the attribute. */
    public String getAttrName() {
        return attrName;
    }

    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj.getClass().getName() != this.getClass().getName()) return false;
        AttributeDecl compObj = (AttributeDecl)obj;
        // A declaration built with a null attribute name or owner element name throws
        // NullPointerException here and in hashCode.
        return compObj.attrName.equals(attrName) 
            && compObj.ownerElementName.equals(ownerElementName);
    }

    public int hashCode() {
        // Uses the same two fields as equals, so equal declarations always hash alike.
        return attrName.hashCode() + ownerElementName.hashCode();
    }

}
