/*
 * Stand-in for the DOM abstract-schema interface of the same name (org.w3c.dom.as), which no
 * registry serves: the members that the engine implements and calls.
 */
package org.w3c.dom.as;

/**
 * Declares the schema model's location and hint accessors, its list of nested models, four
 * declaration maps, validate, and factory methods for declarations and content models.
 */
public interface ASModel extends ASObject {

    boolean getNamespaceAware();

    boolean representsXMLSchema();

    short getUsage();

    String getLocation();

    void setLocation(String location);

    String getHint();

    void setHint(String hint);

    boolean getContainer();

    ASObjectList getASModels();

    void addASModel(ASModel abstractSchema);

    void removeAS(ASModel as);

    ASNamedObjectMap getElementDecls();

    ASNamedObjectMap getAttributeDecls();

    ASNamedObjectMap getEntityDecls();

    ASNamedObjectMap getNotationDecls();

    boolean validate();

    void importASObject(ASObject asobject);

    void insertASObject(ASObject asobject);

    ASElementDecl createASElementDecl(String namespaceURI, String name) throws ASException;

    ASAttributeDecl createASAttributeDecl(String namespaceURI, String name) throws ASException;

    ASNotationDecl createASNotationDecl(String namespaceURI, String name, String systemId, String publicId)
            throws ASException;

    ASEntityDecl createASEntityDecl(String name) throws ASException;

    ASContentModel createASContentModel(String name, String namespaceURI, int minOccurs, int maxOccurs,
            short operator) throws ASException;
}
