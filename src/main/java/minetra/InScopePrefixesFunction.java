package minetra;

import com.minetra.error.MinetraException;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * fn:in-scope-prefixes(element): the prefixes of the namespaces in scope at an element: "xml",
 * the prefixes that the element and its ancestors declare or use, and "" where a default
 * namespace is in scope. Each prefix is returned once, the nearest declaration deciding.
 */
public class InScopePrefixesFunction implements FunctionDefinition {

	public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean ordered, ExpressionBase[] args) {
		XPathValue arg = args[0].evaluate(context, ordered).getValue();
		if (arg == null || !arg.isNode() || arg.getNodeType() != Node.ELEMENT_NODE) {
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "invalid argument to function in-scope-prefixes: should be single element");
		}
		return new PrefixResult(context, arg.asInternalNode());
	}

	public boolean acceptsArgCount(int argc) {
		return argc == 1;
	}

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 318, (short) 1);
	}

	class PrefixResult extends SequenceResult {
		private ArrayList<String> prefixes = new ArrayList<String>();
		private ArrayList<String> undeclared = new ArrayList<String>();
		private int index;

		public PrefixResult(QueryContext context, Node element) {
			super(context);
			prefixes.add("xml");
			for (Node n = element; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
				String own = n.getPrefix();
				// As in DOM lookupNamespaceURI, an element in no namespace binds no prefix itself.
				if (n.getNamespaceURI() != null) addPrefix(own == null ? "" : own, n.getNamespaceURI());
				NamedNodeMap attributes = n.getAttributes();
				for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
					Attr a = (Attr) attributes.item(i);
					String name = a.getName();
					if (name.equals("xmlns")) {
						addPrefix("", a.getValue());
					} else if (name.startsWith("xmlns:")) {
						addPrefix(name.substring(6), a.getValue());
					}
				}
			}
		}

		/** The nearest binding decides; an empty URI undeclares the prefix. */
		private void addPrefix(String prefix, String uri) {
			if (prefixes.contains(prefix) || undeclared.contains(prefix)) {
				return;
			}
			if (uri == null || uri.length() == 0) {
				undeclared.add(prefix);
			} else {
				prefixes.add(prefix);
			}
		}

		public XPathValue nextValue() {
			if (index >= prefixes.size()) return null;
			return new StringValue(prefixes.get(index++));
		}

		public int getFlags() {
			return 0;
		}
	}
}
