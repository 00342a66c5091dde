package minetra;

import org.w3c.dom.NamedNodeMap;

public class LangExpr
	extends NodeQueryBase
{
	private NodeQueryBase delegate;

	public LangExpr(NodeQueryBase expression)	throws XPathException {
		delegate = expression;
	}

	/**
	 * Returns true when the nearest xml:lang attribute on a node visited from currentNode through
	 * getParentWithin(rootNode) equals the argument ignoring case. It also matches when the
	 * argument equals the part before the attribute's first '-', so "en" matches "EN-us". An empty
	 * argument returns false.
	 */
	public XPathObject evaluate() throws XPathException {
		MinetraNode node = currentNode;
		boolean found = false;
		
		delegate.setContext(context, currentNode, position, nodeSet, rootNode);
		XPathObject result = delegate.evaluate();
		String string = result.toStringValue();
		if(string.length() == 0)
			return new BooleanObject(false);

		while(node != null) {
			NamedNodeMap atts = node.getAttributes();
			if(atts != null) {
				for(int i = 0; i < atts.getLength(); i++) {
					AttrImpl att = (AttrImpl)atts.item(i);
					if(att.getName().equals("xml:lang")) {
						String value = att.getValue();
						if(string.compareToIgnoreCase(value) == 0) {
							return new BooleanObject(true);
						}
								
						else if(value.length() > string.length()) {
							int index = value.indexOf('-');
							if(index > 0) {
								String prefix = value.substring(0, index);
								if(string.compareToIgnoreCase(prefix) == 0)
									return new BooleanObject(true);
							}
						}
						return new BooleanObject(false);
					}
				}
			}
			node = node.getParentWithin(rootNode);
		}
		return new BooleanObject(false);
	}
}
