package minetra;

import org.w3c.dom.Node;
import org.w3c.dom.as.ASEntityDecl;

/**
 * The declaration of an entity in an abstract schema: an ext:entity element of the schema
 * document, whose ext:name attribute holds the entity's name.
 */
public class ExtEntityDecl extends ASObjectNode implements ASEntityDecl {

    public ExtEntityDecl(Node relatedNode, MinetraDocument asDoc, boolean internalSubsetOnly) {
        super((short) 4, relatedNode, asDoc, internalSubsetOnly);
    }

    public String getObjectName() {
        return getAttributeValue("ext:name");
    }

    public void setObjectName(String name) {
        setAttributeValue("ext:name", name);
    }
}
