package minetra;

/**
 * A node of a path specification, as an index path or a query path is parsed into. Two trees are
 * linked through each node: the steps of the path (first child step, next sibling step) and the
 * values that a step selects or tests (first child value, next sibling value). Each node holds
 * its axis flags, the type of its value and the name it tests, uri and local name.
 *
 * @param <T> the node class of one tree
 */
public abstract class TreeNode<T extends TreeNode<T>>
{
	private boolean descendant;
	private final boolean selfaxis;
	private final boolean attribute;
	private final boolean metadata;
	private T firstChildValue;
	private T nextSiblingValue;
	private T firstChildStep;
	private T nextSiblingStep;
	private int type;
	private final String uri;
	private final String localname;

	public TreeNode(boolean descendant, boolean selfaxis, boolean attribute, boolean metadata, T firstChildValue, T nextSiblingValue, T firstChildStep, T nextSiblingStep, int type, String uri, String localname)
	{
		this.descendant = descendant;
		this.selfaxis = selfaxis;
		this.attribute = attribute;
		this.metadata = metadata;
		this.firstChildValue = firstChildValue;
		this.nextSiblingValue = nextSiblingValue;
		this.firstChildStep = firstChildStep;
		this.nextSiblingStep = nextSiblingStep;
		this.type = type;
		this.uri = uri;
		this.localname = localname;
	}

	/** Whether the step goes down any number of levels rather than one. */
	public boolean isDescendant()
	{
		return descendant;
	}

	public void setDescendant(boolean descendant)
	{
		this.descendant = descendant;
	}

	/** Whether the step stays on the node it starts from. */
	public boolean isSelfAxis()
	{
		return selfaxis;
	}

	/** Whether the step selects attributes. */
	public boolean isAttribute()
	{
		return attribute;
	}

	/** Whether the step selects metadata. */
	public boolean isMetadata()
	{
		return metadata;
	}

	public T getFirstChildValue()
	{
		return firstChildValue;
	}

	public void setFirstChildValue(T firstChildValue)
	{
		this.firstChildValue = firstChildValue;
	}

	public T getNextSiblingValue()
	{
		return nextSiblingValue;
	}

	public void setNextSiblingValue(T nextSiblingValue)
	{
		this.nextSiblingValue = nextSiblingValue;
	}

	public T getFirstChildStep()
	{
		return firstChildStep;
	}

	public void setFirstChildStep(T firstChildStep)
	{
		this.firstChildStep = firstChildStep;
	}

	public T getNextSiblingStep()
	{
		return nextSiblingStep;
	}

	public void setNextSiblingStep(T nextSiblingStep)
	{
		this.nextSiblingStep = nextSiblingStep;
	}

	/** The value type of the index key this node gives, or 0. */
	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/** The namespace uri of the name the step tests, or null. */
	public String getUri()
	{
		return uri;
	}

	/** The local name the step tests, or null for any name. */
	public String getLocalName()
	{
		return localname;
	}
}
