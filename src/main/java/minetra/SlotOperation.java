package minetra;

import com.minetra.error.MinetraException;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A stored edit operation of an update query (UpdateQuery keeps them in order, and
 * MinetraDocument.applyUpdates replays them on a document). The first byte of its slot holds the
 * operation type: 1 remove a node (RemoveOperation), 2 insert a node after another
 * (InsertAfterOperation), 3 insert a node as the first child of another (InsertAppendOperation).
 */
public abstract class SlotOperation extends PageNode {

    public SlotOperation(PageHandle page, int slot) {
        super(page, slot);
    }

    /**
     * The operation stored in the slot, as the class its type byte names.
     */
    public static SlotOperation forSlot(PageHandle page, int slot) {
        byte[] data = page.readData();
        int start = PageHandle.readShort(data, slotOffset(data, slot));
        return createOperation(page, slot, data[start] & 0x7f);
    }

    /**
     * An operation object of the given type on the slot; with a null page it only serves to call
     * readFrom.
     */
    public static SlotOperation createOperation(PageHandle page, int slot, int type) {
        switch (type) {
        case 1:
            return new RemoveOperation(page, slot);
        case 2:
            return new InsertAfterOperation(page, slot);
        case 3:
            return new InsertAppendOperation(page, slot);
        default:
            throw new MinetraException(MinetraException.OBJECT_DEAD, "edit operation of unknown type " + type);
        }
    }

    /**
     * Reads an operation of this one's type written by writeContent, and stores it.
     */
    public abstract SlotOperation readFrom(BinaryInput deserializer) throws IOException;

    /**
     * A copy of this operation stored in the given document.
     */
    public abstract SlotOperation attach(MinetraDocument doc);

    /**
     * Applies this operation to the document, and returns the node it changed or added.
     */
    public abstract Node toNode(Document document);

    /**
     * Rebases what the operation keeps of the old name table; an operation that keeps no node
     * has nothing to do.
     */
    public void execute(NameTable oldNamebase) {
    }

    /**
     * The path of a node from its document: the position of each ancestor-or-self among its
     * parent's children, as in "/1/3/2".
     */
    public static String getPath(DomNode node) {
        StringBuffer path = new StringBuffer();
        for (Node n = node; n != null && n.getParentNode() != null; n = n.getParentNode()) {
            int position = 1;
            for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling()) {
                position++;
            }
            path.insert(0, "/" + position);
        }
        return path.toString();
    }

    /**
     * The node that a path made by getPath leads to in the document.
     */
    public static Node resolvePath(String path, Document document) {
        Node node = document;
        int start = 1;
        while (start < path.length()) {
            int end = path.indexOf('/', start);
            if (end < 0) {
                end = path.length();
            }
            int position = Integer.parseInt(path.substring(start, end));
            Node child = node.getFirstChild();
            for (int i = 1; i < position && child != null; i++) {
                child = child.getNextSibling();
            }
            if (child == null) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, "no node at " + path);
            }
            node = child;
            start = end + 1;
        }
        return node;
    }

    /**
     * The key under which an insert operation keeps where its node goes: the inserted node's path
     * (getPath) in the document the diff took it from.
     */
    public static String toTargetKey(DomNode node) {
        return getPath(node);
    }

    /**
     * The node after which an insert keyed by toTargetKey goes: the one at the position before
     * the key's, in the document the update is applied to.
     */
    public static Node resolveTarget(String key, Document document) {
        int cut = key.lastIndexOf('/');
        return resolvePath(key.substring(0, cut + 1) + (Integer.parseInt(key.substring(cut + 1)) - 1), document);
    }
}
