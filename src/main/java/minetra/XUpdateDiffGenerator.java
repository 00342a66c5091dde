/*
 * Compares two DOM documents and turns their differences into an update query. diff creates a
 * ModificationBuilder, and emitChanges walks both trees from the document nodes, filling two
 * lists: source nodes to remove and target nodes to insert. Children are paired through
 * LcsDiff.computeLcs, and a paired child is compared further down. A node pair the matcher rejects
 * is recorded whole, without any deeper descent.
 */
package minetra;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Generates an XUpdate query describing the differences between two documents.
 */
public class XUpdateDiffGenerator
{
    private Document sourceDocument;
    private Document targetDocument;
    /**
     * Created anew by each emitChanges call and shared by diffChildren and computeLcs for node
     * equality.
     */
    private NodeDigestComparator matcher;
    
    public XUpdateDiffGenerator(Document sourceDocument, Document targetDocument)
    {   
        this.sourceDocument = sourceDocument;
        this.targetDocument = targetDocument;
    }
    
    private void emitChanges(ModificationBuilder diffHandler)
    {
        matcher = new NodeDigestComparator();
        ArrayList<DomNode> unmatchedSourceNodes = new ArrayList<>();
        ArrayList<DomNode> unmatchedTargetNodes = new ArrayList<>();
        // Edits are only emitted when the walk recorded at least one node.
        if(diffNodes(sourceDocument, targetDocument, unmatchedSourceNodes, unmatchedTargetNodes)) { 
            // Removals run from the last recorded node back to the first, while insertions keep
            // recording order.
            for(int i = unmatchedSourceNodes.size() - 1; i >= 0; i--){
                diffHandler.removeNode(unmatchedSourceNodes.get(i));
            }
            for(int i = 0; i < unmatchedTargetNodes.size(); i++) {
                diffHandler.insertNode(unmatchedTargetNodes.get(i));
            }
        }
    }
    
    public UpdateQuery diff(Document document)
    {
        ModificationBuilder xupdateDiffHandler = new ModificationBuilder(document);
        emitChanges(xupdateDiffHandler);
        return xupdateDiffHandler.build();
    }  
    
    private boolean diffNodes(Node sourceNode, Node targetNode, ArrayList<DomNode> unmatchedSourceNodes, ArrayList<DomNode> unmatchedTargetNodes)
    {
        int size1 = unmatchedSourceNodes.size();
        int size2 = unmatchedTargetNodes.size();
        diffChildren(sourceNode, targetNode, unmatchedSourceNodes, unmatchedTargetNodes);
        // Detects change by comparing list sizes before and after, so it returns true only when
        // this subtree added entries.
        return size1 != unmatchedSourceNodes.size() || size2 != unmatchedTargetNodes.size();
    }
    
    private void diffChildren(Node sourceNode, Node targetNode, ArrayList<DomNode> unmatchedSourceNodes, ArrayList<DomNode> unmatchedTargetNodes)
    {
        DomNode sourceDomNode = (DomNode) sourceNode;
        DomNode targetDomNode = (DomNode) targetNode;
        // A pair the matcher rejects goes into both lists together, so the whole source node is
        // removed and the whole target node inserted.
        if(!matcher.nodesEqual(sourceDomNode, targetDomNode, false)) {
            unmatchedSourceNodes.add(sourceDomNode);
            unmatchedTargetNodes.add(targetDomNode);
        }else{
            ArrayList sourceLCSList = new ArrayList();
            ArrayList targetLCSList = new ArrayList();
            ArrayList sourceChildren = childList(sourceDomNode);
            ArrayList targetChildren = childList(targetDomNode);
            // The last argument is true when the source is a document node (DOM type 9). A false
            // result also records the pair whole.
            if(!LcsDiff.computeLcs(sourceChildren, targetChildren, sourceLCSList, targetLCSList, matcher, sourceDomNode.getNodeType() == 9)) {
                unmatchedSourceNodes.add(sourceDomNode);
                unmatchedTargetNodes.add(targetDomNode);
            }else{
                DomNode sourceNodeIterator = sourceDomNode.getFirstChildNode();
                DomNode targetNodeIterator = targetDomNode.getFirstChildNode();
                do{
                    if(sourceNodeIterator == null && targetNodeIterator == null)
                        break;
                    // ArrayList.contains scans linearly using equals, so each step costs time
                    // proportional to the list lengths.
                    boolean sourceNodeChange = sourceLCSList.contains(sourceNodeIterator);
                    boolean targetNodeChange = targetLCSList.contains(targetNodeIterator);
                    // If a child is in only one list, it is recorded and only that side advances.
                    // If both are in their lists, they are compared recursively and both advance.
                    // If neither is, both advance unrecorded.
                    if(sourceNodeChange || targetNodeChange) {
                        if(!sourceNodeChange && targetNodeChange) {
                            unmatchedTargetNodes.add(targetNodeIterator);
                            targetNodeIterator = targetNodeIterator.getNextSiblingNode();
                        }else if(sourceNodeChange && !targetNodeChange) {
                            unmatchedSourceNodes.add(sourceNodeIterator);
                            sourceNodeIterator = sourceNodeIterator.getNextSiblingNode();
                        }else{
                            diffNodes(sourceNodeIterator, targetNodeIterator, unmatchedSourceNodes, unmatchedTargetNodes);
                            sourceNodeIterator = sourceNodeIterator.getNextSiblingNode();
                            targetNodeIterator = targetNodeIterator.getNextSiblingNode();
                        }
                    }else{
                        sourceNodeIterator = sourceNodeIterator.getNextSiblingNode();
                        targetNodeIterator = targetNodeIterator.getNextSiblingNode();
                    }
                }while(true);
            }
        }
    }
    /**
     * Collects the direct children in sibling order; a node without children gives an empty list.
     */
    public ArrayList<DomNode> childList(DomNode node) {
        ArrayList<DomNode> list = new ArrayList<DomNode>();
        DomNode pointer = node.getFirstChildNode();
        while(pointer != null) {
            list.add(pointer);
            pointer = pointer.getNextSiblingNode();
        }
        return list;
    }
}
