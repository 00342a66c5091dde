package minetra;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class RemoveOperation extends StoredString
{
	public RemoveOperation(PageHandle page, int id)
	{
		super(page, id);
	}

	private static RemoveOperation forSelect(MinetraDocument doc,
			String select, DomNode node)
	{
		RemoveOperation removeOp = createStored(doc, 1, select);
		removeOp.setNode(node);
		return removeOp;
	}

	public static RemoveOperation create(MinetraDocument doc,
			DomNode node)
	{
		String xpath = SlotOperation.getPath(node);
		return forSelect(doc, xpath, node);
	}

	public Node toNode(Document document)
	{
		String path = getSelectPath();
		Node node = resolvePath(path, document);

		Node parent = node.getParentNode();
		return parent.removeChild(node);
	}

	/**
	 * The node that this operation was made to remove, while the operation is being built; the
	 * stored operation keeps only its path.
	 */
	private transient DomNode node;

	public void setNode(DomNode node)
	{
		this.node = node;
	}

	/** The path of the node to remove (see SlotOperation.getPath). */
	public String getSelectPath()
	{
		return getStringValue();
	}

	public SlotOperation readFrom(BinaryInput deserializer) throws java.io.IOException
	{
		return deserialize(deserializer);
	}

	/**
	 * Compute the node as a string for debugging purposes.
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append("\n*********** Remove EditOperation *************");

		buffer.append("\nNode to be removed          : "
				+ getSelectPath());

		buffer.append("\n**********************************************");

		return buffer.toString();
	}

	/**
	 * Creates a replica of this edit operation in the given document.
	 */
	public SlotOperation attach(MinetraDocument doc)
	{
		return createStored(doc, 1, getSelectPath());
	}

	public void execute(NameTable oldNamebase)
	{

	}
}
