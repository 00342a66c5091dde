/*
 * Returns a document's full path as a string value: with no argument the context document's, with
 * one argument that of an element's owner document or of the node itself when it is a document
 * node or of type 201. A null argument, other node types, a null path or a missing library node
 * give null.
 */
package minetra;

import com.minetra.dom.interfaces.MinetraLibraryIf;

import org.w3c.dom.Node;

public class DocumentPathFunction extends AbstractFunction
{
	public boolean acceptsArgCount(int nargs)
	{
		return nargs == 0 || nargs == 1;
	}

	public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args)
	{
		if (args.length == 0)
		{
			String path = context.getContextDocument().getFullPath();
			if (path != null)
				return new StringValue(path);
			return null;
		}
		if (args[0] == null)
			return null;

		Node node = args[0].asInternalNode();
		AbstractLibraryNode document;
		switch (node.getNodeType())
		{
			case Node.ELEMENT_NODE :
				document = (AbstractLibraryNode) node.getOwnerDocument();
				break;
			case Node.DOCUMENT_NODE :
			case 201 :
				document = (AbstractLibraryNode) node;
				break;
			default :
				return null;
		}
		MinetraLibraryIf library = document.getLibraryNode();
		if (library == null)
			return null;

		String path = document.getFullPath();
		return new StringValue(path);
	}

	public SequenceTypeInfo getSignature()
	{
		return new SequenceTypeInfo((short) 318, (short) 3);
	}
}
