package minetra;

import java.io.Serializable;

/**
 * Root of the XPath node set iterators. A compiled query keeps its iterators, so they are
 * serializable; their per-evaluation state is transient.
 */
public abstract class NodeSetBase implements Serializable {
}
