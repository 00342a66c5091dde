/*
 * Finds nodes by id under the root node using the path, walks from each through ChildPathIterator
 * with the resolved sequence, and returns the reached nodes as a node set sorted in document
 * order.
 */
package minetra;

import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Node;

public class NodeSetQuery extends NodeQueryBase {
    private String path;

    private SequenceList source;

    private ObjectSequenceIterator resolver;

    public NodeSetQuery(String path, SequenceList source) throws XPathException {
        this.path = path;
        this.source = source;
        // The sequence is built once here and reused for every walk in each evaluate call.
        this.resolver = source.toSequence();
    }

    private LinkedList collectNodes() throws XPathException {
        LinkedList nodes = new LinkedList();
        IdFunctionNodeSet.collectById(this.rootNode, this.path, nodes);
        LinkedList result = new LinkedList();
        for (Iterator i = nodes.iterator(); i.hasNext();) {
            MinetraNode root = (MinetraNode) i.next();
            // A root whose walk reaches no node contributes nothing to the result.
            MinetraNode node = (MinetraNode) ChildPathIterator.walkPath((Node) root, this.resolver);
            if (node == null)
                continue;
            // Each node is inserted at its document-order position, so the list stays sorted
            // without a final sort.
            SortedNodeMerger.insertSorted(node, result.listIterator(), DocumentOrderComparator.getInstance());
        }
        return result;
    }

    public XPathObject evaluate() throws XPathException {
        LinkedList nodes = collectNodes();
        return (XPathObject) new NodeSetValue(new ListSequence(nodes));
    }

}
