package minetra;

import org.w3c.dom.Comment;

/**
 * A comment of a stored document. Its record (see {@link SlotValue}) holds the parent and sibling
 * links and the text; the first byte carries 7 in its top three bits.
 */
public class CommentNode extends SlotValue implements Comment {

    public CommentNode(PageHandle page, int slot) {
        super(page, slot);
    }

    public static CommentNode create(MinetraDocument document, String data) {
        return create(document, 7, data);
    }

    public short getNodeType() {
        return COMMENT_NODE;
    }

    public String getNodeName() {
        return "#comment";
    }

    /** Reads a node of this kind from a stream (see DomNode.newInstance). */
    public DomNode deserialize18(BinaryInput in) throws java.io.IOException {
        return deserializeValue(in);
    }
}
