package minetra;

import org.w3c.dom.Notation;

/**
 * A notation declared in a document type. Its record (see {@link NotationRecord}) holds the name and the
 * system and public ids; the notation has no parent or siblings, the document type keeps it in
 * its list of notations.
 */
public class NotationNode extends NotationRecord implements Notation {

    public NotationNode(PageHandle page, int slot) {
        super(page, slot);
    }

    public static NotationNode create(PageHandle page, int slot) {
        return createNode(page, slot);
    }

    public static NotationNode createTyped(PageHandle page, int slot, int type) {
        return createNodeWithType(page, slot, type);
    }

    public static NotationNode create(MinetraDocument document, String name, String publicId, String systemId) {
        return createDoctype(document, 2, 7, name, systemId, publicId);
    }

    public short getNodeType() {
        return NOTATION_NODE;
    }

    public String getNodeName() {
        return readNodeName();
    }

    public MinetraDocument getOwnerMinetraDocument() {
        return getOwnerNode();
    }
}
