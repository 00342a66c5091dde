package minetra;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.index.interfaces.MinetraIndexIf;

import org.w3c.dom.Node;

/**
 * The nodes found under a given key in a named index. The index is looked up
 * from the context node upwards.
 */

public class IndexNodeSet extends NodeIteratorBase
{
	private String indexName;

	private String key;

	private transient MinetraNodeIteratorIf nodeIterator;

	public IndexNodeSet(String indexName, String key)
			throws XPathException
	{
		this.indexName = indexName;
		this.key = key;
		cacheable = true;
		nodeIterator = null;
	}

	/**
	 * Locate the index on this subtree of the document tree.
	 */
	private MinetraIndexIf findIndex(String indexName)
	{
		Node node = (Node) contextNode;
		MinetraIndexIf index = null;

		while (node != null)
		{
			if (node instanceof AbstractNodeDocument)
			{
				AbstractNodeDocument abNodeDoc = (AbstractNodeDocument) node;
				NodeIndexList indexList = abNodeDoc.getIndexListIfAny();

				if (indexList != null)
				{
					index = indexList.getIndex(indexName);
					if (index != null)
					{
						break;
					}
				}

				/*
				 * The search walks no further up the tree than the root node.
				 */
				if (node == rootNode)
				{
					index = null;
					break;
				}
			}

			if (node instanceof MinetraDocument)
			{
				MinetraDocument doc = (MinetraDocument) node;
				node = doc.getLibraryNode();
			} else
			{
				node = node.getParentNode();
			}
		}

		return index;
	}

	public MinetraNode firstNode() throws XPathException
	{

		/*
		 * Locate the index on this subtree of the document tree.
		 */
		MinetraIndexIf index = findIndex(indexName);
		MinetraNode minNode = null;
		MinetraNode node = null;
		if (index != null)
		{
			MinetraNodeIteratorIf nIterator = index.getNodesByKey(key);

			while (nIterator.hasNext())
			{
				node = (MinetraNode) nIterator.next();

				if (DocumentOrderComparator.documentOrder(node, minNode) == -1)
				{
					minNode = node;
				}
			}

		}

		return minNode;
	}

	public MinetraNode firstMatch() throws XPathException
	{

		/*
		 * Locate the index on this subtree of the document tree.
		 */
		MinetraIndexIf index = findIndex(indexName);
		currentNode = null;
		count = 0;
		if (index != null)
		{
			nodeIterator = index.getNodesByKey(key);

			if (nodeIterator.hasNext())
			{
				currentNode = (MinetraNode) nodeIterator.next();
				count++;
			}

		}

		return currentNode;
	}

	public MinetraNode nextNode() throws XPathException
	{

		if (nodeIterator != null && nodeIterator.hasNext())
		{
			currentNode = (MinetraNode) nodeIterator.next();
			count++;
		} else
		{
			currentNode = null;
		}

		return currentNode;
	}

	public int lastPosition() throws XPathException
	{

		if (cachedIndex != -1)
		{
			return cachedIndex;
		}

		cachedIndex = 0;

		/*
		 * Locate the index on this subtree of the document tree.
		 */
		MinetraIndexIf index = findIndex(indexName);
		if (index != null)
		{

			MinetraNodeIteratorIf nIterator = index.getNodesByKey(key);
			cachedIndex = nIterator.size();
		}

		return cachedIndex;
	}

	public NodeIteratorBase cloneIterator() throws XPathException
	{
		return new IndexNodeSet(indexName, key);
	}
}
