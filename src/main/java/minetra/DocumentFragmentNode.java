package minetra;

import org.w3c.dom.DocumentFragment;

/**
 * A document fragment of a stored document. A fragment never has a parent or siblings: the two
 * links of its record (see {@link DocumentFragmentRecord}) hold its first and its last child.
 */
public class DocumentFragmentNode extends DocumentFragmentRecord implements DocumentFragment {

    public DocumentFragmentNode(PageHandle page, int slot) {
        super(page, slot);
    }

    public static DocumentFragmentNode createFragment(MinetraDocument document) {
        return createNode(document, 2, 8);
    }

    public short getNodeType() {
        return DOCUMENT_FRAGMENT_NODE;
    }

    public String getNodeName() {
        return "#document-fragment";
    }

    public MinetraDocument getOwnerMinetraDocument() {
        return readOwnerDocument();
    }

    public DomNode getFirstChildLink() {
        return super.getNextSibling();
    }

    public DomNode getLastChildLink() {
        return super.getPreviousSibling();
    }

    public DomNode getNextSibling() {
        return null;
    }

    public DomNode getPreviousSibling() {
        return null;
    }

    public void attachFirstChild(DomNode newFirst) {
        setNextSibling(newFirst);
    }

    public void attachLastChild(DomNode newLast) {
        setPreviousSibling(newLast);
    }
}
