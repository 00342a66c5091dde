package minetra;

import java.util.Iterator;

/**
 * A PathMatch records an index path spec that still matches the current node.
 * Matches are chained through {@link #prev}.
 */
public final class PathMatch {
	
	/**
	 * Index whose path is matched.
	 */
	public final BaseIndex index;
	
	/**
	 * Root step of the index path spec, carried unchanged along the chain.
	 */
	public final PathStep root;
	
	/**
	 * Step of the index path that is still to be matched, or null at the end of the path.
	 */
	public final PathStep spec;
	
	/**
	 * Next match in the chain.
	 */
	public final PathMatch prev;
	
	/**
	 * true if exact index match. Otherwise we passed through a '//' node.
	 */
	public final boolean exact;
	
	/**
	 * Priority used to select the most suitable index.
	 */
	public final int priority;
	
	
	
	
	
	public PathMatch(BaseIndex index, PathStep root, PathStep spec, PathMatch prev,
			boolean exact, int priority) {
		this.index = index;
		this.root = root;
		this.spec = spec;
		this.prev = prev;
		this.exact = exact;
		this.priority = priority;
	}
	
	
	
	/**
	 * True when this step, or any later step of the path, has an alternative ('|') step.
	 */
	private static boolean hasAttributePredicate(PathStep spec) {
		return spec != null && (spec.getNextSiblingStep() != null || hasAttributePredicate(spec.getFirstChildStep()));
	}



	/**
	 * Walks the steps and the key values of the whole spec.
	 */
	private static boolean hasAnyPredicate(PathStep spec) {
		return spec != null && (hasAttributePredicate(spec) || hasAnyPredicate(spec.getFirstChildValue()) 
				|| hasAnyPredicate(spec.getNextSiblingValue()));
	}
	
	


	/**
	 * A spec is simple when no key value of the root has values of its own
	 * and no step has an alternative.
	 */
	private static boolean isSimpleSpec(PathStep spec) {
		if (spec==null)
			return false;
		for(PathStep child=spec.getFirstChildValue(); child != null; child = child.getNextSiblingValue()) {
			if (child.getFirstChildValue() != null)
				return false;
		}
		if (hasAnyPredicate(spec))
			return false;
		
		return true;
	}

	
	/**
	 * A self step ('.') matches zero levels, so a second, inexact match that already skips it is
	 * chained on top. This repeats for consecutive self steps.
	 */
	private static PathMatch newMatchChain(BaseIndex index, PathStep root, PathStep spec, PathMatch prev, boolean exact, int priority) {
		PathMatch newMatch = new PathMatch(index, root, spec, prev, exact, priority);
		// PRE: spec could be null (leaf node)
		if (spec!=null && spec.isSelfAxis())
			newMatch = newMatchChain(index, root, spec.getFirstChildStep(), newMatch, false, priority);
		return newMatch;
	}
	
	/** 
	 * Builds the initial match chain for all indices with a simple path spec.
	 * 
	 * @return the last match created or null, use its prev to iterate
	 */
	public static PathMatch findMatches(NodeIndexList indexlist) {
		PathMatch indexMatch = null;
		for (Iterator<BaseIndex> indexItr = indexlist.iterator(); indexItr.hasNext(); ) {
			BaseIndex index = indexItr.next();
			PathStep root = index.getPathSpec();
			// Indices whose root is null or not simple get no match.
			if (isSimpleSpec(root)) {
				// Each new chain is prepended, so the result links the matches of all indices via
				// prev, the last index first.
				indexMatch = newMatchChain(index, root, root, 
					indexMatch, false, 0);
			}
		}
		return indexMatch;
	}





	/**
	 * Matches the node test of the step against the spec.
	 * 
	 * @return 2 for an exact match, 1 for an inexact match, 0 for no match
	 */
	private static int matchStepKind(PathStep spec, XPathStep step) {
		switch(step.nodeTestType) {
			case 0: 
			{
				String specLocal = spec.getLocalName();
				if (specLocal == null) { // wildcard index matches all nodes
					// A wildcard spec matches a wildcard step exactly and any named step
					// inexactly.
					return step.nameTest.isWildcardAll() ? 2 : 1;
				}
				
				return (step.nameTest.matches(spec.getUri(), specLocal)) ? 2 : 0; 
			}
				
			case 1: 
				// matches only wildcards.
				if (spec.getLocalName() != null)
					return 0;
				// match only if a child of the spec is positional
				for(PathStep child=spec.getFirstChildStep(); child != null; child = child.getNextSiblingStep()) {
					// The local name is already known to be null here, so this always yields 2.
					if (child.isSelfAxis())
						return spec.getLocalName()==null ? 
								2 : 1;
				}
				return  0;
		}
		return 0;
	}	
	
	/**
	 * try applying the given XPath step to <code>m.spec</code> and 
	 * create a PathMatch object if it succeeded.
	 * @param newMatch match chain under which to chain the new PathMatch (or child)
	 * @param m Path-Match to try.
	 * @param step XPathStep to match
	 * @param fromParent true if m is a match of the parent node
	 * @param level depth of matching node.
	 */
	private static PathMatch matchStep(PathMatch newMatch, PathMatch m, XPathStep step, boolean fromParent, int level) {
		PathStep spec = m.spec;
		// Self ('.'), attribute and metadata steps are never advanced here; a self step is skipped
		// by newMatchChain instead. A descendant step matches at any depth below its parent.
		if (spec != null && !spec.isSelfAxis() && !spec.isAttribute()
			&& !spec.isMetadata() ) {
			int qnameMatch = matchStepKind(spec, step);
			if (qnameMatch!=0) {
				boolean stepOk;
				switch(step.axis) {
				case 1: 
					stepOk = (fromParent || spec.isDescendant()); 
					break;
				case 2: stepOk = spec.isDescendant(); break;
				case 3: stepOk = (spec==m.root && spec.isDescendant()); break;
				default: assert false : step.axis; stepOk = false;
				}
				if (stepOk) {
					boolean exact = (qnameMatch == 2);
						
					int newPriority = m.priority;
					// Priority grows with depth, and child steps count double: at level 3, a
					// child match adds 6 and a descendant match adds 3. Wildcard steps add
					// nothing.
					if (spec.getLocalName()!=null)
						newPriority += spec.isDescendant() ? level : 2*level;
					newMatch = newMatchChain(m.index, m.root, spec.getFirstChildStep(), 
							newMatch, exact, newPriority);	
				}
			}
		}
		return newMatch;
	}
	
	/**
	 * Advance index-matches for a node that is reached by the given step: 
	 * <ul><li>the matches from indexMatch up to oldMatch are tried as matches of the parent</li>
	 * 	   <li>the matches from oldMatch onwards are tried as well.</li>
	 *     </ul>
	 * @param indexMatch match chain obtained by {@link #findMatches(NodeIndexList)}
	 * @param oldMatch match chain of the previous node
	 * @param step navigation step
	 * @param level depth of new node.
	 * @return PathMatch for the new node.
	 */
	public static PathMatch advanceMatches(PathMatch indexMatch, PathMatch oldMatch, XPathStep step, int level) {
		// New matches are prepended on top of indexMatch, so the initial matches stay available
		// for every node.
		PathMatch newMatch = indexMatch;
		// Stops at oldMatch, so oldMatch must be indexMatch itself or lie on its prev chain.
		for (PathMatch m = indexMatch; m != oldMatch; m = m.prev) {
			newMatch = matchStep(newMatch, m, step, true, level);
		}
		for (PathMatch m = oldMatch; m != null; m = m.prev) {
			newMatch = matchStep(newMatch, m, step, false, level);
		}
		return newMatch;	
	}

}
