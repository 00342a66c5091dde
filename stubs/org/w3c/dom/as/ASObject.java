/*
 * Stand-in for the DOM abstract-schema interface of the same name (org.w3c.dom.as), which no
 * registry serves: the members that the engine implements and calls.
 */
package org.w3c.dom.as;

public interface ASObject {

    short getASObjectType();

    ASModel getOwnerASModel();

    String getObjectName();

    void setObjectName(String objectName);

    String getPrefix();

    void setPrefix(String prefix);

    String getLocalName();

    void setLocalName(String localName);

    String getNamespaceURI();

    void setNamespaceURI(String namespaceURI);

    ASObject cloneASObject(boolean deep);
}
