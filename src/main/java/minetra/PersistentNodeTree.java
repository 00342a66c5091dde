/*
 * Flattens a linked graph of PathStep objects into a chain of stored records and rebuilds it.
 * build gathers the steps children-first into a list whose slot 0 holds null, so each of the four
 * links is stored as a list index, with 0 meaning no link. Each record also stores how many
 * records follow it. rebuild walks the chain in the same order, so every link index it reads
 * refers to a node it has already created.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;

import java.util.ArrayList;

/**
 * An encoded node storing a tree of path steps as a chain of records.
 */
public final class PersistentNodeTree extends EncodedNode
{
	public static final boolean assertionsDisabled;

	public PersistentNodeTree(PageHandle p, int slot)
	{
		super(p, slot);
	}

	/**
	 * Post-order walk: a step is appended only after all four of its linked steps, so each link
	 * target gets a smaller index than the step that points to it. The contains check skips a step
	 * that is already listed.
	 */
	private static void collectNodes(ArrayList<PathStep> nodes, PathStep spec)
	{
		if(spec == null || nodes.contains(spec))
			return ;
		collectNodes(nodes, spec.getFirstChildValue());
		collectNodes(nodes, spec.getNextSiblingValue());
		collectNodes(nodes, spec.getFirstChildStep());
		collectNodes(nodes, spec.getNextSiblingStep());
		nodes.add(spec);
	}

	public static PersistentNodeTree build(AbstractNodeDocument owner, PathStep spec)
	{
		ArrayList<PathStep> nodes = new ArrayList<PathStep>();
		nodes.add(null);
		collectNodes(nodes, spec);
		PersistentNodeTree prev = null;
		PersistentNodeTree head = null;
		// n counts the real steps, leaving out the leading null. Example: three steps give n = 3,
		// and their records store numNextInStorage values of 2, 1 and 0.
		int n = nodes.size() - 1;
		for(int i = 1; i <= n; i++)
		{
			PathStep s = nodes.get(i);
			boolean descendant = s.isDescendant();
			boolean selfaxis = s.isSelfAxis();
			boolean attribute = s.isAttribute();
			boolean metadata = s.isMetadata();
			// A missing link is null, and indexOf finds the null at index 0, so a missing link is
			// stored as 0.
			int firstChildValue = nodes.indexOf(s.getFirstChildValue());
			int nextSiblingValue = nodes.indexOf(s.getNextSiblingValue());
			int firstChildStep = nodes.indexOf(s.getFirstChildStep());
			int nextSiblingStep = nodes.indexOf(s.getNextSiblingStep());
			int numNextInStorage = n - i;
			int type = s.getType();
			String uri = s.getUri();
			String localname = s.getLocalName();
			PersistentNodeTree node = create(owner, descendant, selfaxis, attribute, metadata, firstChildValue, nextSiblingValue, firstChildStep, nextSiblingStep, numNextInStorage, type, uri, localname);
			if(prev == null)
				head = node;
			else
				prev.setNext(node);
			prev = node;
		}

		return head;
	}

	public static <T extends TreeNode<T>> T rebuild(PersistentNodeTree head, NodeFactory<T> factory)
	{
		// The head record's follower count plus one gives the number of records in the chain.
		int capacity = head.getNumNextInStorage() + 1;
		ArrayList<T> nodes = new ArrayList<T>(capacity);
		T spec = null;
		do
		{
			// Each pass first appends the node built in the previous pass (null on the first
			// pass), so list positions match the indexes build wrote. The last node built is
			// returned instead of being appended.
			nodes.add(spec);
			boolean descendant = head.isDescendant();
			boolean selfaxis = head.isSelfAxis();
			boolean attribute = head.isAttribute();
			boolean metadata = head.isMetadata();
			TreeNode firstChildValue = nodes.get(head.getFirstChildValue());
			TreeNode nextSiblingValue = nodes.get(head.getNextSiblingValue());
			TreeNode firstChildStep = nodes.get(head.getFirstChildStep());
			TreeNode nextSiblingStep = nodes.get(head.getNextSiblingStep());
			int type = head.getType();
			String uri = head.getURI();
			String localname = head.getLocalname();
			spec = (T)((NodeFactory)factory).create(descendant, selfaxis, attribute, metadata, firstChildValue, nextSiblingValue, firstChildStep, nextSiblingStep, type, uri, localname);
			head = head.getNext();
		} while(head != null);
		// At the end the list holds the null plus every node except the last, so its size equals
		// the head's count plus one when the chain is complete. This is checked only when
		// assertions are enabled.
		if(!PersistentNodeTree.assertionsDisabled && nodes.size() != capacity)
			throw new AssertionError();
		else
			return spec;
	}

	static 
	{
		// Read once when the class is initialised. The checks guarded by this flag run only when
		// assertions are enabled for the class.
		assertionsDisabled = !ClassLiteral.getClass("minetra/PersistentNodeTree").desiredAssertionStatus();
	}
}
