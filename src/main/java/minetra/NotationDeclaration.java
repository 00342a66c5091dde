/*
 * Notation declaration for the DOM abstract schema interface. It stores the name, system id and
 * public id as the attributes "name", "system" and "public" through the inherited attribute
 * accessors, and each getter reads and each setter writes one of them.
 */
package minetra;

import org.w3c.dom.Node;
import org.w3c.dom.as.ASNotationDecl;

public class NotationDeclaration extends ASObjectNode implements ASNotationDecl {

    public NotationDeclaration(Node relatedNode, MinetraDocument asDoc, boolean internalSubsetOnly) {
        super((short) 3, relatedNode, asDoc, internalSubsetOnly);
    }

    public String getObjectName() {
        return getAttributeValue("name");
    }

    public void setObjectName(String name) {
        setAttributeValue("name", name);
    }

    public String getSystemId() {
        return getAttributeValue("system");
    }

    public void setSystemId(String id) {
        setAttributeValue("system", id);
    }

    public String getPublicId() {
        return getAttributeValue("public");
    }

    public void setPublicId(String id) {
        setAttributeValue("public", id);
    }
}
