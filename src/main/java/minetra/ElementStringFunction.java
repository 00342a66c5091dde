/*
 * Implements a one-argument function that returns an element's string value as a StringValue, or
 * null when the argument is null or is not an element.
 */
package minetra;

import org.w3c.dom.Node;

public class ElementStringFunction extends AbstractFunction
{
	public boolean acceptsArgCount(int argc)
	{
		return argc == 1;
	}

	public XPathValue evaluate(ParseLocation aSlot,QueryContext context, XPathValue [] args)
	{
		if (args[0] == null)
			return null;

		String value = null;

		Node n = args[0].asInternalNode();
		// Only element nodes are read, so any other node kind leaves value null.
		if (n.getNodeType() == Node.ELEMENT_NODE)
			value = ((ElementImpl) n).getStringValue();

		return (value == null) ? null : new StringValue(value);
	}

	public SequenceTypeInfo getSignature()
	{
		return new SequenceTypeInfo((short) 318, (short) 3);
	}
}
