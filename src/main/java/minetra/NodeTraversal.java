/*
 * Enumerates, in document order, the elements that come before the context node but are not its
 * ancestors, within the ancestor chain that getParentWithin climbs toward rootNode. Only elements
 * whose namespace code equals the looked-up code are returned. firstMatch finds the anchor node
 * and records its ancestors outermost first. It then walks from each ancestor's first child up to
 * the next ancestor. nextNode resumes that walk from the saved iterator and endNode, so firstMatch
 * must run first. count starts at the total from lastPosition and drops by one per returned node.
 */
package minetra;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;
import java.util.Vector;

/**
 * Iterates over a Node and its Children.
 */
public class NodeTraversal extends NameEntry {

    /**
     * Ancestor chain of the anchor node, outermost first, rebuilt by each firstMatch call.
     */
    private transient Vector ancestors;

    /**
     * Shared by firstMatch and nextNode so that nextNode resumes with the ancestor after the
     * current endNode.
     */
    private transient Iterator ancestorIterator;

    /**
     * The next ancestor on the chain; reaching it ends the walk through the nodes that precede it.
     */
    private transient MinetraNode endNode;

    /**
     * The name that the enumerated nodes have to have (if possible).
     *
     * @param name a QName
     */
    public NodeTraversal(PrefixedName name) throws XPathException {
        super(name);
    }

    public MinetraNode firstNode() throws XPathException {
        return firstMatch();
    }


    /**
     * The first matching node from the parent's traversal order.
     */
    public MinetraNode firstMatch() throws XPathException {
        // If context node  equals  root then nothing to be done
        if( contextNode.equals( rootNode ) ) {
            currentNode = null;
            return currentNode;
        }

        // if current node is attribute or text node get it's owner node
        MinetraNode sentinel;
        // Types 301 and 302, attributes and type 202 are replaced by the node they refer to or
        // belong to, so the walk starts from a node inside the tree.
        if( contextNode.getNodeType() == 301 ){
            sentinel = contextNode.getNodeRef();
        }else if( contextNode.getNodeType() == 302 ){
            sentinel = contextNode.getPosition().getNodeRef();
        }else if( contextNode.getNodeType() == 2 /* attribute */){
            sentinel = (MinetraNode) ((AttrImpl) contextNode).getOwnerElement();
        }else if( contextNode.getNodeType() == 202) {
        	sentinel = (MinetraNode)contextNode.getParentNode();
        }else{
            sentinel = contextNode;
        }
        // if owner equal root then nothing to be done
        if( sentinel.equals( rootNode ) ) {
            currentNode = null;
            return currentNode;
        }
        currentNode = sentinel;
        // collect the ancestors, outermost first
        ancestors = new Vector();
        // getParentWithin is used to climb toward rootNode. Inserting at index 0 keeps the
        // outermost node first.
        while( currentNode != null )
        {
            // Inserting at index 0 while climbing leaves the outermost node at the front.
            ancestors.insertElementAt(currentNode, 0);
            currentNode = currentNode.getParentWithin(rootNode);
        }

        // set current position
        count = 0;
        ancestorIterator = ancestors.iterator();
        // get next set and supply it with some initialization
        if(ancestorIterator.hasNext()) {
            currentNode = (MinetraNode)ancestorIterator.next();
            // Name codes are looked up per name base, so the first node's codes are loaded before
            // any comparison.
            assignNameIds(currentNode.getNameBase());
        }
        while(ancestorIterator.hasNext())
        {
            endNode = (MinetraNode)ancestorIterator.next();
            MinetraNode oldNode = currentNode;
            currentNode = (MinetraNode)currentNode.getFirstChild();
            // When the step leaves a library child that does not lock with its parent, the codes
            // are re-read from the new node's name base.
            if( currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                assignNameIds(currentNode.getNameBase());
            }
            // Walks in document order through earlier siblings and their descendants, stopping at
            // the next ancestor, which itself is never returned.
            while( ! endNode.equals(currentNode)) {
                if( currentNode.getNodeType() == 1 /* element */ &&
                    ((ElementImpl) currentNode).getNamespaceCode() == nameUriCode) {
                    // count is set to the total number of matches. With three matching elements,
                    // the first one returned has count 3, and the next ones get 2 and then 1, so
                    // the node nearest the context gets 1.
                    count = lastPosition();
                    return currentNode;
                }
                oldNode = currentNode;
                currentNode = nextInDocumentOrder(currentNode);
                if( currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                    assignNameIds(currentNode.getNameBase());
                }
            }
            // Continues from the ancestor itself, so the next round starts at its first child.
            currentNode= endNode;
        }
        currentNode = null;
        return currentNode;
    }

    /**
     * Resumes just after the node last returned, using the same endNode and ancestor iterator.
     */
    public MinetraNode nextNode() throws XPathException {
        MinetraNode oldNode = currentNode;
        currentNode = nextInDocumentOrder(currentNode);
        if( currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
            assignNameIds(currentNode.getNameBase());
        }
        while( ! endNode.equals(currentNode)) {
            if( currentNode.getNodeType() == 1 /* element */ &&
                ((ElementImpl) currentNode).getNamespaceCode() == nameUriCode ) {
                count--;
                return currentNode;
            }
            oldNode = currentNode;
            currentNode = nextInDocumentOrder(currentNode);
            if( currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                assignNameIds(currentNode.getNameBase());
            }
        }

        // endnode has been reached, continue with next
        oldNode = currentNode;
        // The current ancestor's block is done; stepping onto endNode lets the outer loop descend
        // to the next ancestor.
        currentNode = endNode;
        if( currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
            assignNameIds(currentNode.getNameBase());
        }
        while(ancestorIterator.hasNext())
        {
            endNode = (MinetraNode)ancestorIterator.next();
             oldNode = currentNode;
             currentNode = (MinetraNode)currentNode.getFirstChild();
             if( currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                assignNameIds(currentNode.getNameBase());
            }
            while( ! endNode.equals(currentNode)) {
                if( currentNode.getNodeType() == 1 /* element */ &&
                    ((ElementImpl) currentNode).getNamespaceCode() == nameUriCode ) {
                    count--;
                    return currentNode;
                }
                oldNode = currentNode;
                currentNode = nextInDocumentOrder(currentNode);
                if( currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf)oldNode).locksWithParent()) {
                    assignNameIds(currentNode.getNameBase());
                }
            }
            // endnode has been reached, continue with next
            currentNode= endNode;
        }
        // null means every ancestor block has been walked.
        currentNode = null;
        return currentNode;
    }

    /**
     * Counts the matches with the same walk as firstMatch but on local variables, so the
     * iterator's position is left untouched.
     */
    public int lastPosition() throws XPathException {
        int npfCode = 0;
        int nnsCode = 0;

        // return the cached value if it was already calculated
        if( cachedIndex != -1 ) {
            return cachedIndex;
        }
        // if context node  equals  root then nothing to be done
        if( contextNode.equals( rootNode ) ) {
            cachedIndex = 0;
            return cachedIndex;
        }
        // cachedIndex of -1 means not yet computed; each later call returns the stored total.
        cachedIndex = 0;
        MinetraNode startNode;
        // if current node is attribute or text node get it's owner node
        if( contextNode.getNodeType() == 301 ){
            startNode = contextNode.getNodeRef();

        }else if( contextNode.getNodeType() == 302 ){
            startNode = contextNode.getPosition().getNodeRef();
        }else if( contextNode.getNodeType() == 2 /* attribute */){
            startNode = (MinetraNode) ((AttrImpl) contextNode).getOwnerElement();
        }else if( contextNode.getNodeType() == 202) {
            startNode = (MinetraNode)contextNode.getParentNode();
        }else{
            startNode = contextNode;
        }
        // if owner equal root then nothing to be done
        if( startNode.equals( rootNode ) ) {
            cachedIndex = 0;
            return cachedIndex;
        }

        MinetraNode oldnode;
        MinetraNode cNode = startNode;
        MinetraNode cSentinel;

        // collect the ancestors, outermost first
        Vector ancestorList = new Vector();
        while( cNode != null )
        {
            ancestorList.insertElementAt(cNode, 0);
            cNode = cNode.getParentWithin(rootNode);
        }

        Iterator subList = ancestorList.iterator();
        // get next set and supply it with some initialization
        if(subList.hasNext()) {
            cNode = (MinetraNode)subList.next();
            // Codes come from the node's own name base rather than assignNameIds, since this walk
            // keeps no shared state.
            npfCode = cNode.getNameBase().codeFor(name.getLocalName());
            nnsCode = cNode.getNameBase().codeFor(name.getNamespaceUri());
        }
        while(subList.hasNext())
        {
            cSentinel = (MinetraNode)subList.next();
            oldnode = cNode;
            cNode = (MinetraNode)cNode.getFirstChild();
            if( cNode != null && oldnode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldnode).locksWithParent()) {
                npfCode = cNode.getNameBase().codeFor(name.getLocalName());
                nnsCode = cNode.getNameBase().codeFor(name.getNamespaceUri());
            }
            while( ! cSentinel.equals(cNode)) {
                if( cNode.getNodeType() == 1 /* element */ &&
                    ((ElementImpl) cNode).getNamespaceCode() == nnsCode) {
                    // Only the namespace code is compared, as in firstMatch, so both walks agree
                    // on what counts.
                    cachedIndex++;
                }
                oldnode = cNode;
                cNode = nextInDocumentOrder(cNode);
                if( cNode != null && oldnode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldnode).locksWithParent()) {
                    npfCode = cNode.getNameBase().codeFor(name.getLocalName());
                    nnsCode = cNode.getNameBase().codeFor(name.getNamespaceUri());
                }
            }
            oldnode = cNode;
            cNode= cSentinel;
            if( cNode != null && oldnode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldnode).locksWithParent()) {
                npfCode = cNode.getNameBase().codeFor(name.getLocalName());
                nnsCode = cNode.getNameBase().codeFor(name.getNamespaceUri());
            }
        }
        return cachedIndex;
    }

    /**
     * Pre-order successor: first child if there is one, else the next sibling of the node or of
     * its nearest ancestor that has one. It gives up once the climb reaches rootNode.
     */
    private MinetraNode nextInDocumentOrder(MinetraNode nod) throws XPathException {
        if( nod.hasChildNodes() )
        {
            return (MinetraNode)nod.getFirstChild();
        }

        while( ! nod.equals(rootNode)) {
            if( nod.getNextSibling()!= null ){
                return (MinetraNode)nod.getNextSibling();
            }
            nod = nod.getParentWithin(rootNode);
        }
        return null;
    }
    /**
	 * Clones the iterator without doing any caching.
	 * 
	 * @return a new iterator for the same name
	 * @throws XPathException
	 */
	public NodeIteratorBase cloneIterator() throws XPathException{
		NodeTraversal iterator;
		
        // Only the name is passed on; context, position and cached count are not copied from this
        // instance.
        iterator = new NodeTraversal( name);
        return iterator;
	}
}
