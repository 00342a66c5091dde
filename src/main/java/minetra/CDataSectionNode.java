package minetra;

import org.w3c.dom.CDATASection;

/**
 * A CDATA section of a stored document: a text node whose record (see {@link NodeEntry}) carries
 * 3 in the top three bits of its first byte.
 */
public class CDataSectionNode extends NodeEntry implements CDATASection {

    public CDataSectionNode(PageHandle page, int slot) {
        super(page, slot);
    }

    public static CDataSectionNode createCDataSection(MinetraDocument document, String data) {
        return create(document, 3, data);
    }

    public static CDataSectionNode createCDataSectionFromChars(MinetraDocument document, char[] data, int length) {
        return createCDataSection(document, new String(data, 0, length));
    }

    public short getNodeType() {
        return CDATA_SECTION_NODE;
    }

    public String getNodeName() {
        return "#cdata-section";
    }

    /** A CDATA section is never whitespace in element content; its record (NodeEntry) keeps no such flag. */
    public boolean isElementContentWhitespace() {
        return false;
    }
}
