package minetra;

/**
 * Generic interface for creating new tree nodes.
 * 
 * @param <T> the type of the nodes created
 */
public interface NodeFactory<T extends TreeNode<T>>
{
	/**
	 * Create a new tree node from the given flags, linked nodes, type and name.
	 * 
	 * @return the new node
	 */
	T create(boolean descendant, boolean selfaxis, boolean attribute, boolean metadata, T firstChildValue, T nextSiblingValue, T firstChildStep, T nextSiblingStep, int type, String uri, String localname);
}
