package com.minetra.index.interfaces;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * An MinetraIndexNodeFilterIf is an interface for JAVA code that can be used
 * by an index to extract the keys.
 */
public interface MinetraIndexNodeFilterIf extends NodeFilter {

	/**
	 * Obtain the collection of keys to index
	 *
	 * @param node The node whose keys should be obtained.
	 * @return <code>Vector</code> of keys to be indexed, as strings.
	 */
	Vector<String> getKeys(Node node);
}
