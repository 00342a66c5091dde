/*
 * A text node stored at an index of a page, implementing DOM Text. Several methods treat adjacent
 * text and CDATA siblings, looking through entity references, as one logical text. asString merges
 * such a run and getDataModelNextSibling steps past it. getWholeText and replaceWholeText find the
 * run's start with firstOfTextRun, walk it with nextTextInRun and classify its nodes with
 * textRunKind.
 */
package minetra;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Text;

/**  An implementation of the W3C DOM text node.
 */

public class TextNode extends StoredNode implements Text {
	public TextNode(PageHandle page, int index) {
		super(page, index);
	}

	public static TextNode createText(MinetraDocument document, String contents) {
		return create(document, 1, true, contents);
	}

	public static TextNode createTextFromChars(MinetraDocument document, char[] content, int length) {
		return createText(document, new String(content, 0, length));
	}

	public short getNodeType() {
		return TEXT_NODE;
	}

	/**
	 * Offsets from 0 to the length inclusive are accepted. For "hello" at offset 2, this node
	 * keeps "he" and a new "llo" node is placed directly after it; if this node has no parent, the
	 * new node is returned unattached.
	 */
	public Text splitText(int offset) throws DOMException {
		String currentText = getNodeValue();
		if (currentText != null && currentText.length() >= offset && offset >= 0) {
			String leftValue = currentText.substring(0, offset);
			String rightValue = currentText.substring(offset);
			setNodeValue(leftValue);
			Document doc = getOwnerDocument();
			Text rightText = doc.createTextNode(rightValue);
			if (parent() == null)
				return rightText;
			if (nextSibling() == null)
				parent().appendChild(rightText);
			else
				parent().insertBefore(rightText, nextSibling());
			return rightText;
		}
		throw new MinetraDomException(DOMException.INDEX_SIZE_ERR, "index size error in splitText");
	}

	public TextNode cloneInto(MinetraDocument document) {
		return document.newTextNode(getNodeValue());
	}

	public String getNodeName() {
		return "#text";
	}

	public DomNode moveTo(DomNode dom) {
		if (dom == null)
			return null;
		return dom.moveTo(parent());
	}

	/**
	 * The following sibling's own asString appends its successor in turn, so a whole run of
	 * adjacent text siblings comes back as one string.
	 */
	public String asString() {
		String result = getData();
		XPathValue node = super.getDataModelNextSibling();
		if (node != null) {
			int type = node.getNodeType();
			if (type == TEXT_NODE || type == CDATA_SECTION_NODE)
				result += node.asString();
		}
		return result;
	}

	public short getValueType() {
		return 347;
	}

	public short getItemType() {
		return 347;
	}

	public XPathValue getDataModelNextSibling() {
		XPathValue node = super.getDataModelNextSibling();
		if (node != null) {
			int type = node.getNodeType();
			if (type == TEXT_NODE || type == CDATA_SECTION_NODE)
				node = ((DomNode) node).getDataModelNextSibling();
		}
		return node;
	}

	public void appendStringValue(StringBuffer result, boolean seperateWithSpaces, boolean lookInAttributes) {
		result.append(getData());
		if (seperateWithSpaces)
			result.append(' ');
	}

	public String getStringData() {
		return getData();
	}

	public boolean isElementContentWhitespace() {
		return !isMarked();
	}

	public void setWhitespaceSignificant(boolean flag) {
		setMarked(!flag);
	}

	/**
	 * Walks backwards, descending into the last descendant of a previous entity reference or
	 * climbing to the parent when there is no previous sibling. It stops at the first node that is
	 * not text, CDATA or an entity reference and returns the earliest node reached.
	 */
	private DomNode firstOfTextRun() {
		DomNode node = this;
		DomNode last = null;
		while (true) {
			DomNode e = node.previousSibling();
			DomNode child;
			if (e != null) {
				child = e;
				// descend into the last child of entity references
				while (child.getNodeType() == ENTITY_REFERENCE_NODE && (last = child.lastChild()) != null)
					child = last;
			} else {
				if ((e = node.parent()) == null)
					return node;
				else
					child = e;
			}
			switch (child.getNodeType()) {
			case TEXT_NODE:
			case CDATA_SECTION_NODE:
			case ENTITY_REFERENCE_NODE:
				node = child;
				break;
			default:
				return node;
			}
		}
	}

	/**
	 * Steps in document order: into a first child, else to the next sibling, climbing out only
	 * through entity-reference parents. Entity references are entered, text or CDATA is returned,
	 * and any other node or the end of the run yields null.
	 */
	private static DomNode nextTextInRun(DomNode node) {
		for (DomNode result; ; node = result) {
			DomNode e;
			if ((e = node.firstChild()) != null) {
				result = e;
			} else {
				while ((e = node.nextSibling()) == null
					&& (node = node.parent()) != null
					&& node.getNodeType() == ENTITY_REFERENCE_NODE);

				if (e != null)
					result = e;
				else
					return null;
			}
			switch (result.getNodeType()) {
			case TEXT_NODE:
			case CDATA_SECTION_NODE:
				return result;
			case ENTITY_REFERENCE_NODE:
				break;
			default:
				return null;
			}
		}
	}

	public final String getWholeText() {
		DomNode node = firstOfTextRun();
		String value = node.getNodeValue();
		node = nextTextInRun(node);
		if (node == null)
			return value;
		// The first node may be an entity reference with a null value; later nodes are always text
		// or CDATA.
		StringBuffer buf = value == null ? new StringBuffer() : new StringBuffer(value);
		do {
			value = node.getNodeValue();
			buf.append(value);
			node = nextTextInRun(node);
		} while (node != null);
		return buf.toString();
	}

	/**
	 * Returns 1 for text or CDATA and 0 for any other node. For an entity reference it returns 1
	 * if it holds text, 2 if it holds none, or 0 if a non-text child comes before any text; a
	 * non-text child after text throws NO_MODIFICATION_ALLOWED_ERR.
	 */
	private static int textRunKind(DomNode node) {
		switch (node.getNodeType()) {
		case TEXT_NODE:
		case CDATA_SECTION_NODE:
			return 1;
		case ENTITY_REFERENCE_NODE:
			// recurse a bit:
			int result = 2;

			for (DomNode child = node.firstChild(); child != null; child = child.nextSibling()) {
				switch (textRunKind(child)) {
				case 0:
					if (result == 2)
						return 0;
					else
						throw new MinetraDomException(DOMException.NO_MODIFICATION_ALLOWED_ERR);
				case 1:
					result = 1;
				}
			}
			return result;
		default:
			return 0;
		}
	}

	public final Text replaceWholeText(String string) {
		DomNode first = firstOfTextRun();
		while (textRunKind(first) == 2)
			first = first.nextSibling();
		// last ends as the sibling just after the final text-bearing node, serving as both the
		// exclusive removal bound and the insertion point; null means the run reaches the parent's
		// end. For children [A "x", B "y", element C] called on B, first is A and last is C, so A
		// and B are removed and the result goes before C.
		DomNode e = first.nextSibling();
		DomNode last = e;
		while (e != null) {
			int kind = textRunKind(e);
			if (kind == 0)
				break;
			e = e.nextSibling();
			if (kind == 1)
				last = e;
		}
		DomNode parent = first.parent();
		if (parent != null) {
			DomNode p = first;
			do {
				DomNode k = p.nextSibling();
				parent.removeChild(p);
				p = k;
			} while (last == null ? p != null : !last.equals(p));
		}
		if (string == null || string.length() == 0)
			return null;
		Text result;
		if (isSpecified()) {
			Document doc = getOwnerDocument();
			if (getNodeType() == CDATA_SECTION_NODE)
				result = doc.createCDATASection(string);
			else
				result = doc.createTextNode(string);
		} else {
			result = this;
			setNodeValue(string);
		}
		if (parent != null) {
			if (last == null)
				parent.appendChild(result);
			else
				parent.insertBefore(result, last);
		}
		return result;
	}

	public DomNode copyInto(MinetraDocument document) {
		return cloneInto(document);
	}
}
