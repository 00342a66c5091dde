package minetra;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;

/**
 * Iterates through a set of Nodes.
 */
public interface NodeIteratorIf extends MinetraNodeIteratorIf {

}
