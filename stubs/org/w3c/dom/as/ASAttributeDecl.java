/*
 * Stand-in for the DOM abstract-schema interface of the same name (org.w3c.dom.as), which no
 * registry serves: the members that the engine implements and calls.
 */
package org.w3c.dom.as;

public interface ASAttributeDecl extends ASObject {

    ASDataType getDataType();

    void setDataType(ASDataType dataType);

    String getDataValue();

    void setDataValue(String dataValue);

    String getEnumAttr();

    void setEnumAttr(String enumAttr);

    ASObjectList getOwnerElements();

    void setOwnerElements(ASObjectList ownerElements);

    short getDefaultType();

    void setDefaultType(short defaultType);
}
