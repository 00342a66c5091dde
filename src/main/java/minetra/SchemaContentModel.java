package minetra;

import org.w3c.dom.Node;
import org.w3c.dom.as.ASContentModel;

/**
 * The content model of an element declaration in an abstract schema: the complexType element of
 * the schema document (or the declaration element itself when it has none).
 */
public class SchemaContentModel extends ASObjectNode implements ASContentModel {

    public SchemaContentModel(Node relatedNode, MinetraDocument asDoc, boolean internalSubsetOnly) {
        super((short) 5, relatedNode, asDoc, internalSubsetOnly);
    }

    public String getObjectName() {
        return getAttributeValue("name");
    }

    public void setObjectName(String name) {
        setAttributeValue("name", name);
    }
}
