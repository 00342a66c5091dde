package minetra;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class PagedNode extends SlotOperation {

    public abstract DomNode getInsertedNode();

    public PagedNode(PageHandle page, int slot) {
        super(page, slot);
    }

    public final Node toDomNode(Document doc, DomNode node) {
        return ((MinetraDocument) doc).importChild(node);
    }

    /**
     * The inserted node is deleted before the slot. super.delete() runs only if deleting it
     * returns normally.
     */
    public void delete() {
        // delete the inserted node
        getInsertedNode().deleteNode();
        // delete basic slot
        super.delete();
    }

    public void execute(NameTable oldNamebase) {
        // pass the namebase on to the inserted node
        getInsertedNode().updateNameBase(oldNamebase);
    }

}
