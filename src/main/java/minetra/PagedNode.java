package minetra;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class PagedNode extends SlotOperation {

    public abstract DomNode getAuthorityBits();

    public PagedNode(PageHandle page, int slot) {
        super(page, slot);
    }

    public final Node toDomNode(Document doc, DomNode node) {
        return ((MinetraDocument) doc).importChild(node);
    }

    /**
     * The authority bits are removed before the slot. super.delete() runs only if deleting the
     * bits returns normally.
     */
    public void delete() {
        // delete authority bits
        getAuthorityBits().deleteNode();
        // delete basic slot
        super.delete();
    }

    public void execute(NameTable oldNamebase) {
        // pass the namebase on to the authority bits
        getAuthorityBits().updateNameBase(oldNamebase);
    }

}
