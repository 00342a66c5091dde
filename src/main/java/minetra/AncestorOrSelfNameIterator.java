package minetra;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * ancestor-or-self::name: the context node and its ancestors that are elements with the given
 * expanded name. They are returned in document order, the outermost first; as on every reverse
 * axis, count is the position counted from the context node, so it starts at the number of
 * matches and drops by one on each nextNode.
 */
public class AncestorOrSelfNameIterator extends NameEntry {

    private transient Vector matches;

    private transient Iterator matchIterator;

    public AncestorOrSelfNameIterator(PrefixedName name) throws XPathException {
        super(name);
    }

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException {
        matches = collect();
        count = 0;
        currentNode = null;
        matchIterator = matches.iterator();
        if (matchIterator.hasNext()) {
            currentNode = (MinetraNode) matchIterator.next();
            count = matches.size();
        }
        return currentNode;
    }

    public MinetraNode nextNode() throws XPathException {
        if (matchIterator.hasNext()) {
            currentNode = (MinetraNode) matchIterator.next();
            count--;
        } else {
            currentNode = null;
        }
        return currentNode;
    }

    public int lastPosition() throws XPathException {
        if (cachedIndex == -1)
            cachedIndex = collect().size();
        return cachedIndex;
    }

    /** The first node of the walk: the node a point or range refers to, else the context node. */
    protected MinetraNode start() {
        if (contextNode.getNodeType() == 301)
            return contextNode.getNodeRef();
        if (contextNode.getNodeType() == 302)
            return contextNode.getPosition().getNodeRef();
        return contextNode;
    }

    protected boolean matches(MinetraNode node) {
        return node.getNodeType() == Node.ELEMENT_NODE
                && ((ElementImpl) node).getLocalNameCode() == nameLocalCode
                && ((ElementImpl) node).getNamespaceCode() == nameUriCode;
    }

    /** The matching nodes from start() up through getParentWithin(rootNode), outermost first. */
    private Vector collect() throws XPathException {
        Vector found = new Vector();
        MinetraNode cNode = start();
        if (cNode != null)
            assignNameIds(cNode.getNameBase());
        while (cNode != null) {
            if (matches(cNode))
                found.insertElementAt(cNode, 0);
            MinetraNode oldNode = cNode;
            cNode = cNode.getParentWithin(rootNode);
            if (cNode != null && oldNode instanceof MinetraLibraryChildIf
                    && !((MinetraLibraryChildIf) oldNode).locksWithParent())
                assignNameIds(cNode.getNameBase());
        }
        return found;
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        return new AncestorOrSelfNameIterator(name);
    }
}
