package minetra;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Collects nodes of the given type reached by getParentWithin within rootNode and yields them in
 * reverse walk order.
 */
public class AncestorNodeTypeIterator extends TypedExpression {

    private transient Vector nodes;
    private transient Iterator iterator;
    public AncestorNodeTypeIterator(short type) throws XPathException {
        super(type);
    }

    //Get the first node that matches the expression.
    public MinetraNode firstNode() throws XPathException {
        return  firstMatch();
    }

    //Get the first match in the current context.
    public MinetraNode firstMatch() throws XPathException {
        nodes=new Vector();
        MinetraNode cNode=null;
        // For types 301 and 302 the walk starts at the referenced node, which can itself match.
        // Otherwise it starts after the context node, which is then excluded.
        if (contextNode.getNodeType()== 301){
            cNode = contextNode.getNodeRef();
        }
        else if (contextNode.getNodeType()==302){
            cNode = contextNode.getPosition().getNodeRef();
        }
        else{
            cNode=contextNode.getParentWithin(rootNode);
       }
        while (cNode !=null){
            short cType = cNode.getNodeType();
            // Text nodes with or without cadata are included
            if (this.type == Node.TEXT_NODE) {
                if (cType==Node.CDATA_SECTION_NODE || cType==Node.TEXT_NODE)
                    nodes.insertElementAt(cNode,0);
            }
            else if (cType == this.type){

                   // Inserting at index 0 reverses the walk, so matches a, b, c are yielded as c,
                   // b, a.
                   nodes.insertElementAt(cNode,0); // Elements are added to the Vector
                     //assuming the chances of new nodes being added next to the current node is more
            }
            cNode=cNode.getParentWithin(rootNode);
        }
        count=0;
        currentNode=null;
        iterator=nodes.iterator();
        if (iterator.hasNext()){
            currentNode=(MinetraNode)iterator.next();
        }
        if (currentNode !=null){
            // count starts at the number of matches and nextNode counts it down.
            count=nodes.size();
        }
        return currentNode;
    }

    //Get the next node that matches the expression.
    public MinetraNode nextNode() throws XPathException {
        if (iterator.hasNext()){
            currentNode=(MinetraNode)iterator.next();
            // reset count to reflect the size of the stack decreasing as the elements are taken out
            count--;
            return currentNode;
        }
        else{
            currentNode=null;
        }
        return currentNode;
    }

    //Get the index of the last match in the current context.
    public int lastPosition() throws XPathException {
        // Must use the same start and filter as firstMatch, or lastPosition will disagree with the
        // number of nodes yielded.
        if (cachedIndex != -1){
            return cachedIndex;
        }
        MinetraNode cNode=null;
        cachedIndex=0;

        if (contextNode.getNodeType()== 301){
            cNode = contextNode.getNodeRef();
        }
        else if (contextNode.getNodeType()==302){
            cNode = contextNode.getPosition().getNodeRef();
        }
        else{
            cNode=contextNode.getParentWithin(rootNode);
        }

        while (cNode !=null){
            short cType = cNode.getNodeType();
            // Text nodes with or without cadata are included
            if (this.type == Node.TEXT_NODE) {
                if (cType==Node.CDATA_SECTION_NODE || cType==Node.TEXT_NODE)
                    cachedIndex++;
            }
            else if (cType == type){
                cachedIndex++;
            }
            cNode=cNode.getParentWithin(rootNode);
        }
        return cachedIndex;
    }

    public NodeIteratorBase cloneIterator( ) throws XPathException {
            // Only the node type is carried into the clone.
            return new AncestorNodeTypeIterator(this.type);
    }
}
