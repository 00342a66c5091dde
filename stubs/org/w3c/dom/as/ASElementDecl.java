/*
 * Stand-in for the DOM abstract-schema interface of the same name (org.w3c.dom.as), which no
 * registry serves: the members that the engine implements and calls.
 */
package org.w3c.dom.as;

public interface ASElementDecl extends ASObject {

    ASDataType getElementType();

    void setElementType(ASDataType elementType);

    boolean getStrictMixedContent();

    void setStrictMixedContent(boolean strictMixedContent);

    boolean getIsPCDataOnly();

    void setIsPCDataOnly(boolean isPCDataOnly);

    short getContentType();

    void setContentType(short contentType);

    ASContentModel getASContentModel();

    void setASContentModel(ASContentModel contentModel);

    ASNamedObjectMap getASAttributeDecls();

    void setASAttributeDecls(ASNamedObjectMap attributeDecls);

    void addASAttributeDecl(ASAttributeDecl attributeDecl);

    ASAttributeDecl removeASAttributeDecl(ASAttributeDecl attributeDecl);
}
