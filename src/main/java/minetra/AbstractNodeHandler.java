package minetra;

/**
 * Base class for handlers that are notified about nodes of a document update.
 * All callbacks do nothing by default.
 */
public abstract class AbstractNodeHandler
{
	/** Whether this handler is an add operation. */
	public final boolean adding;

	/** Constructor. */
	public AbstractNodeHandler(boolean isAdd)
	{
		// Fixed at construction; tells callers whether this handler serves an add operation.
		adding = isAdd;
	}

	/**
	 * Handle the start of a document.
	 *
	 * @param theDocument The document being updated.
	 */
	public void beginDocument(MinetraDocument theDocument)
	{
	}

	/**
	 * Get the number of nodes in a subtree.
	 *
	 * @return The number of nodes in this subtree; zero by default.
	 */
	public int countChildren(boolean attribute)
	{
		// Reports no nodes by default and ignores the attribute flag. All visit and begin/end
		// callbacks are empty, so a subclass overrides only the ones it needs.
		return 0;
	}

	/**
	 * Visit a single element.
	 *
	 * @param node The element to handle.
	 * @param uri The namespace URI handle.
	 * @param localname The local name handle.
	 * @param context The context node.
	 */
	public void visitElement(ElementImpl node, int uri, int localname, DomNode context, boolean isParent)
	{
	}

	/**
	 * Visit a single element of a side branch.
	 *
	 * @param node The element to handle.
	 * @param uri The namespace URI handle.
	 * @param localname The local name handle.
	 */
	public void visitElementSidebranch(ElementImpl node, int uri, int localname, boolean sidebranch)
	{
	}

	/**
	 * Visit a single attribute.
	 *
	 * @param elem The owner element of the attribute.
	 * @param elemuri The namespace URI handle of the owner elem.
	 * @param elemlocalname The local name handle of the owner elem.
	 * @param attr The attribute to handle.
	 * @param uri The namespace URI handle.
	 * @param localname The local name handle.
	 */
	public void visitAttribute(ElementImpl elem, int elemuri, int elemlocalname, AttrImpl attr, int uri,
			int localname, boolean sidebranch)
	{
	}

	/**
	 * Ends an element.
	 */
	public void endElement()
	{
	}

	/**
	 * Ends the document.
	 */
	public void endDocument()
	{
	}

	/**
	 * Whether this {@link AbstractNodeHandler} is active.
	 *
	 * @return <tt>false</tt> by default.
	 */
	public boolean isActive()
	{
		// A handler that does not override this reports itself inactive. isDeferred and
		// isAttributeAware likewise default to false.
		return false;
	}

	/**
	 * Whether this {@link AbstractNodeHandler} is deferred.
	 *
	 * @return <tt>false</tt> by default.
	 */
	public boolean isDeferred()
	{
		return false;
	}

	/**
	 * Whether this {@link AbstractNodeHandler} is attribute aware.
	 *
	 * @return <tt>false</tt> by default.
	 */
	public boolean isAttributeAware()
	{
		return false;
	}

	/**
	 * Gets whether this {@link AbstractNodeHandler} is still interested in the events.
	 *
	 * @return <code>true</code> by default.
	 */
	public boolean isEnabled()
	{
		// Unlike the other flags, this defaults to true, so a handler keeps getting events until
		// it says otherwise.
		return true;
	}
}
