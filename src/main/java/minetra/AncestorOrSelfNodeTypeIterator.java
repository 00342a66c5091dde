/*
 * Walks from the context node up through its ancestors via getParentWithin(rootNode) and keeps
 * those whose node type equals the iterator's type, with type 3 also matching type 4. firstMatch
 * builds the whole result eagerly into a vector, and nextNode then steps through it. lastPosition
 * repeats the same walk but only counts, caching the total in cachedIndex. A context of type 301
 * or 302 is first resolved to a node reference before the walk. For iterator type 301 the context
 * or its position is the only candidate, and for type 302 nothing is ever produced. firstMatch
 * must run before nextNode, because it is the only place the cursor is created.
 */
package minetra;

public class AncestorOrSelfNodeTypeIterator extends TypedExpression
{
	/**
	 * Matches from the last firstMatch call, outermost first; the list is rebuilt from scratch on
	 * every call.
	 */
	private transient java.util.Vector collected;

	/**
	 * Cursor over collected; only firstMatch assigns it, so calling nextNode before firstMatch has
	 * run has no cursor to use.
	 */
	private transient java.util.Iterator iterator;

	public AncestorOrSelfNodeTypeIterator(short type) throws XPathException
	{
		super(type);
	}

	public MinetraNode firstNode() throws XPathException
	{
		return firstMatch();
	}

	/**
	 * Puts the whole list in a vector and returns the first element available.
	 */
	public MinetraNode firstMatch() throws XPathException
	{
		collected = new java.util.Vector();
		MinetraNode cNode = null;

		if (type == 302)
		{
			// nothing is collected for this type
		}
		else if (type == 301)
		{
			if (contextNode.getNodeType() == 301)
			{
				collected.add(contextNode);
			}
			else if (contextNode.getNodeType() == 302)
			{
				// For a context of type 302, the object returned by getPosition is collected
				// instead of the context itself.
				collected.add(contextNode.getPosition());
			}
		}
		else
		{
			if (contextNode.getNodeType() == 301)
			{
				cNode = contextNode.getNodeRef();
			}
			else if (contextNode.getNodeType() == 302)
			{
				cNode = contextNode.getPosition().getNodeRef();
			}
			else
			{
				cNode = contextNode;
			}

			// walk the nodes below the root, collecting matches in reverse order
			while (cNode != null)
			{
				short cType = cNode.getNodeType();

				if (type == 3)
				{
					if (cType == 3 || cType == 4)
					{
						// Inserting at index 0 while climbing reverses the walk: if the context
						// and two of its ancestors all match, the result is the outermost
						// ancestor, then the parent, then the context.
						collected.insertElementAt(cNode, 0);
					}
				}
				else if (cType == type)
				{
					collected.insertElementAt(cNode, 0);
				}
				cNode = cNode.getParentWithin(rootNode);
			}
		}

		// count ends up as the number of matches, and nextNode lowers it by one per step. It
		// therefore counts the nodes from the current one to the end, and it stays 0 when nothing
		// matched.
		count = 0;
		iterator = collected.iterator();
		currentNode = null;

		if (iterator.hasNext())
		{
			currentNode = (MinetraNode) iterator.next();
		}

		if (currentNode != null)
		{
			count = collected.size();
		}

		return currentNode;
	}

	public MinetraNode nextNode() throws XPathException
	{
		if (iterator.hasNext())
		{
			currentNode = (MinetraNode) iterator.next();
			count--;
			return currentNode;
		}
		currentNode = null;
		return currentNode;
	}

	public int lastPosition() throws XPathException
	{
		// cachedIndex of -1 means not yet computed. The branches below mirror firstMatch but only
		// count, so the result equals the size of the list firstMatch would collect.
		if (cachedIndex != -1)
		{
			return cachedIndex;
		}
		cachedIndex = 0;

		MinetraNode cNode = null;

		if (type == 302)
		{
			// nothing is counted for this type
		}
		else if (type == 301)
		{
			if (contextNode.getNodeType() == 301)
			{
				cachedIndex = 1;
			}
			else if (contextNode.getNodeType() == 302)
			{
				cachedIndex = 1;
			}
		}
		else
		{
			if (contextNode.getNodeType() == 301)
			{
				cNode = contextNode.getNodeRef();
			}
			else if (contextNode.getNodeType() == 302)
			{
				cNode = contextNode.getPosition().getNodeRef();
			}
			else
			{
				cNode = contextNode;
			}

			while (cNode != null)
			{
				short cType = cNode.getNodeType();

				if (type == 3)
				{
					if (cType == 3 || cType == 4)
					{
						cachedIndex++;
					}
				}
				else if (cType == type)
				{
					cachedIndex++;
				}
				cNode = cNode.getParentWithin(rootNode);
			}
		}
		return cachedIndex;
	}

	public NodeIteratorBase cloneIterator() throws XPathException
	{
		// Only the node type carries over; the new iterator has no collected list or cursor until
		// its own firstMatch runs.
		return new AncestorOrSelfNodeTypeIterator(type);
	}

}
