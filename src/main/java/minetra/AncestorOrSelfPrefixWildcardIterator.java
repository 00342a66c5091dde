package minetra;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Iterates over the element nodes in the namespace of the given name,
 * in reverse traversal order.
 */
public class AncestorOrSelfPrefixWildcardIterator extends NameEntry {

    private transient Vector namespaceNodes;

    private transient Iterator nodeIterator;



    public AncestorOrSelfPrefixWildcardIterator(PrefixedName name) throws XPathException {
        super(name);

    }


    /** Returns the first matching <code>MinetraNode</code> and resets the iterator position.
     * There is no current node position before a <code>firstNode</code> is called.
     * @return  A <code>MinetraNode</code> that is a structural node.
     */
    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }

    /**
     *  Returns the first matching <code>MinetraNode</code> but does not reset the current position.
     * 
     *  INTERNAL USE ONLY
     */
    public MinetraNode firstMatch() throws XPathException {

        // All matches are collected up front on each firstMatch. Node types 301 and 302 are
        // resolved to their referenced node.
        namespaceNodes = new Vector ();
        MinetraNode cNode = null;

        if (this.contextNode.getNodeType() == 301) {
            cNode = this.contextNode.getNodeRef();
        } else if(this.contextNode.getNodeType() == 302) {
            cNode = this.contextNode.getPosition().getNodeRef();
        } else {
            cNode = this.contextNode;
        }

        // assign name ids if necessary for the first node
        if(cNode != null) assignNameIds(cNode.getNameBase());

        while (cNode != null) {

            if ((cNode.getNodeType() == Node.ELEMENT_NODE) && (((ElementImpl) cNode).getNamespaceCode() == nameUriCode)) {
                // Inserting at the front reverses traversal order.
                namespaceNodes.insertElementAt(cNode,0);
            }

            MinetraNode oldNode = cNode;
            cNode = cNode.getParentWithin(rootNode);
            // assign name ids if necessary for subsequent nodes
            if(cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                // Past a library child that does not lock with its parent, the next node may use
                // another name base, so the codes are looked up again.
                assignNameIds(cNode.getNameBase());
            }
        }

        this.count = 0;
        this.nodeIterator = namespaceNodes.iterator();
        currentNode = null;

        if (nodeIterator.hasNext()) {
            currentNode = (MinetraNode) nodeIterator.next();
        }
        if (currentNode != null) {
            // count starts at the number of matches and nextNode decrements it. With three matches
            // it reads 3, 2, 1.
            this.count=namespaceNodes.size();
        }

        return currentNode;
    }

    /** Returns the next matching <code>MinetraNode</code> and advances the iterator position.
     * There is no current node position before a <code>nextNode</code> is called.
     * @return  A <code>MinetraNode</code> that is a structural node.
     */
    public MinetraNode nextNode() throws XPathException {

        // firstMatch must run first, because nodeIterator is only created there.
        if (nodeIterator.hasNext()) {
            currentNode = (MinetraNode) nodeIterator.next();
            count--;
        } else {
            currentNode= null;
        }

        return currentNode;

    }

    /*Not part of XPath 1.0 spec*/
    public int lastPosition() throws XPathException {

        // The count is kept until reset sets cachedIndex back to -1. The lookup does not create
        // names, so a name unknown to the base never adds to the count.
        if (cachedIndex != -1) {
           return cachedIndex;
        }

        cachedIndex = 0;

        MinetraNode cNode = null;
        int npfCode = 0, nnsCode = 0;

        if (this.contextNode.getNodeType() == 301) {
            cNode = this.contextNode.getNodeRef();
        } else if(this.contextNode.getNodeType() == 302) {
            cNode = this.contextNode.getPosition().getNodeRef();
        } else {
            cNode = this.contextNode;
        }
        if(cNode != null) {
            npfCode = cNode.getNameBase().codeFor(name.getLocalName());
            nnsCode = cNode.getNameBase().codeFor(name.getNamespaceUri());
        }

        while (cNode != null) {

            if ((cNode.getNodeType() == Node.ELEMENT_NODE) && (( (ElementImpl) cNode).getNamespaceCode() == nnsCode)) {
                    cachedIndex++;
            }

            MinetraNode oldNode = cNode;
            cNode = cNode.getParentWithin(rootNode);
            // assign name ids if necessary for subsequent nodes
            if(cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                npfCode = cNode.getNameBase().codeFor(name.getLocalName());
                nnsCode = cNode.getNameBase().codeFor(name.getNamespaceUri());
            }

        }

        return cachedIndex;

    }
    

    public NodeIteratorBase cloneIterator() throws XPathException {
        // The clone carries only the name, so context and root must be given through reset.
        return new AncestorOrSelfPrefixWildcardIterator(this.name);
    }


}
