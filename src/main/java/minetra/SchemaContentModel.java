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

    /** The least number of times the content may occur: the minOccurs attribute. */
    public void setMinOccurs(int minOccurs) {
        setAttributeValue("minOccurs", String.valueOf(minOccurs));
    }

    /** The most times the content may occur (Integer.MAX_VALUE: unbounded): the maxOccurs attribute. */
    public void setMaxOccurs(int maxOccurs) {
        setAttributeValue("maxOccurs", maxOccurs == Integer.MAX_VALUE ? "unbounded" : String.valueOf(maxOccurs));
    }
}
