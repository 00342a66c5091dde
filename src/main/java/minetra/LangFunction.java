package minetra;

import com.minetra.error.MinetraException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements the function lang(string)
 */
public class LangFunction extends AbstractFunction {

	/** Default constructor */
	public LangFunction() {
		super();
	}
	
	/** {@inheritDoc} */
	public boolean acceptsArgCount(int nargs) {
		// Two arguments: the language string and the node to start from.
		return (nargs == 2);
	}

	/**
	 * Evaluates function in given context with given evaluated arguments 
	 * and returns result value of expression.
	 *
	 * <p>
	 * XPath 1.0 details:
	 *	<br>
	 * <code>boolean:lang(string)</code>
	 *	<br>
	 * Returns true or false depending on whether the language of 
	 * the context node as specified by xml:lang attributes is the 
	 * same as or is a sublanguage of the language specified by the argument 
	 * string. The language of the context node is determined by the value 
	 * of the xml:lang attribute on the context node, or, if the context node
	 * has no xml:lang attribute, by the value of the xml:lang attribute 
	 * on the nearest ancestor of the context node that has an xml:lang 
	 * attribute. 
	 * If there is no such attribute, then lang() returns false.
	 * <br>
	 * If there is such an attribute, then lang() returns true if the 
	 * attribute value is equal to the argument ignoring case, or if there
	 * is some suffix starting with - such that the attribute value is 
	 * equal to the argument ignoring that suffix of the attribute value 
	 * and ignoring case. 
	 * For example, lang("en") would return true if the xml:lang attribute 
	 * had any of the following values: en, EN, en-US, or en-cockney.
	 * </p>
	 *
	 * @param   fInfo       function information
	 * @param	context		evaluation context
	 * @param	args		evaluated arguments
	 *
	 * @return result of call to function
	 */
	public XPathValue evaluate(ParseLocation fInfo, QueryContext context, XPathValue[] args) {
		Node node = null;
		String lang = null;

		// Only the node argument must be present, and a missing language string is treated as "".
		if ((args.length == 2) && (args[1] == null)) 
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "invalid second argument to function lang: should be node");

		// With "" the result is always false, since empty xml:lang values never match.
		lang = (args[0] != null) ? args[0].asString() : "";

		// Walks from the given node up through its ancestors to the nearest xml:lang and stops
		// before the document node.
		// Non-element nodes are passed over; an attribute's parent is its owner element.
		for (node = args[1].asNode(); ((node != null) && (node.getNodeType() != Node.DOCUMENT_NODE));
				node = (node.getNodeType() == Node.ATTRIBUTE_NODE) ? ((Attr) node).getOwnerElement() : node.getParentNode()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// Looked up by the qualified name "xml:lang", not by namespace URI.
				Attr attr = ((Element) node).getAttributeNode("xml:lang");
				if (attr != null) { 
					String attrValue = attr.getValue();
					if (!attrValue.equals("") && attrValue.equalsIgnoreCase(lang)) {
						return BooleanValue.valueOf(true);
					}
					// Keep only the part before the first hyphen, so "en-US" and "EN-gb-x" both
					// compare as their first subtag and lang("en") matches them ignoring case.
					final int hyphen = attrValue.indexOf('-');
					if (hyphen != -1)
						attrValue = attrValue.substring(0, hyphen);
					if ((attrValue != null) && !attrValue.equals("") && attrValue.equalsIgnoreCase(lang)) {
						return BooleanValue.valueOf(true);
					}
					return BooleanValue.valueOf(false);
				}
			}
		}

		return BooleanValue.valueOf(false);
	}

	/** {@inheritDoc} */
	public boolean isNullPropagating() {
		return false;
	}

	/** {@inheritDoc} */
	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 301, (short) 0);
	}
}
