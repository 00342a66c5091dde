package minetra;

import antlr.collections.AST;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Helpers shared by the XPath node iterators and the query front end.
 */
public final class XPathUtil {

	private XPathUtil() {
	}

	/**
	 * A string literal as the parser hands it on, with its enclosing single or double quotes
	 * removed. A string that is not quoted is returned as it is.
	 */
	public static String stripQuotes(String literal) {
		if (literal != null && literal.length() >= 2) {
			char first = literal.charAt(0);
			if ((first == '"' || first == '\'') && literal.charAt(literal.length() - 1) == first) {
				return literal.substring(1, literal.length() - 1);
			}
		}
		return literal;
	}

	/**
	 * Whether node is root itself or lies below it; an attribute lies below its owner element.
	 */
	public static boolean isWithinRoot(DomNode root, DomNode node) {
		Node current = node;
		while (current != null) {
			if (current.equals(root)) {
				return true;
			}
			if (current.getNodeType() == Node.ATTRIBUTE_NODE) {
				current = ((Attr) current).getOwnerElement();
			} else {
				current = current.getParentNode();
			}
		}
		return false;
	}

	/**
	 * The source text of a parsed expression: the token texts met depth first from first (a
	 * node, then its children, then its next siblings), joined by one space each. Imaginary
	 * nodes, whose text starts with a backquote, are left out.
	 */
	public static String toTokenString(AST first) {
		StringBuffer text = new StringBuffer();
		appendTokens(first, text);
		return text.toString();
	}

	private static void appendTokens(AST node, StringBuffer text) {
		for (; node != null; node = node.getNextSibling()) {
			String token = node.getText();
			if (token != null && !token.startsWith("`")) {
				if (text.length() > 0) {
					text.append(' ');
				}
				text.append(token);
			}
			appendTokens(node.getFirstChild(), text);
		}
	}
}
