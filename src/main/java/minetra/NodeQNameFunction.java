package minetra;

import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Node;

/**
 * The <code>NodeQNameFunction</code> implements the <code>node-name()</code>
 * function of Xquery, for nodes that have a name.
 */
public class NodeQNameFunction extends AbstractFunction {

	public boolean acceptsArgCount(int nargs){
		return (nargs==1);
	}
	
	public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args){				
		if (args[0]==null) return null;
		MinetraNodeIf node = args[0].asInternalNode();
		switch (node.getNodeType()){
			case Node.ELEMENT_NODE:
			case Node.ATTRIBUTE_NODE:
			case 202:
				String name;
				// Nodes without a local name fall back to getNodeName, with no namespace.
				if ((name = node.getLocalName()) != null){
					return QNameValue.of(node.getNamespaceURI(), node.getNodeName());
				}
				return QNameValue.ofNoNamespace(node.getNodeName());
			// Other node kinds have no name, so the result is empty.
			default:
				return null;
		}
	}

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 332, (short) 0);
	}
}
