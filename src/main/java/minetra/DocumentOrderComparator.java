/*
 * Orders MinetraNode locations (elements, attributes, namespace nodes, container points and
 * ranges) in document order, so they can be sorted as one sequence. documentOrder switches on the
 * node type of both arguments and hands each pair to one helper. Where a helper takes the pair in
 * the other order, its result is multiplied by -1 so the sign still speaks for the first argument.
 * Attributes and namespace nodes are placed through their owner element, points through their
 * lastDescendant node and ranges through their start position. All of these paths end in
 * compareNodes, which climbs both nodes to a common parent.
 */
package minetra;

import java.util.Comparator;
import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

 

public class DocumentOrderComparator implements Comparator {
    /**
     * Holds the shared comparator; it stays null until the first getInstance call creates it.
     */
    static public DocumentOrderComparator instance=null;
    
    static public DocumentOrderComparator getInstance() {
        if (instance==null) instance=new DocumentOrderComparator();
        return instance;
    }
    
    private DocumentOrderComparator() {
    }
    
    public int compareLocations(MinetraNode o1, MinetraNode o2) {
        return documentOrder(o1, o2);
    }
    
    /**
     * Negative means location1 comes first, positive means it comes later, and 0 means they are
     * equal. A null first argument gives 1 and a null second argument gives -1, so null locations
     * sort after the others.
     */
    public static int documentOrder(MinetraNode location1, MinetraNode location2){
        if (location1 == null) return 1;
        if (location2 == null) return -1; 

        // Checked before any cast, so identical locations give 0 whatever their kind.
        if (location1.equals(location2)) return 0;
        
        MinetraDocument document1 = (MinetraDocument) location1.getOwnerDocument();
        MinetraDocument document2 = (MinetraDocument) location2.getOwnerDocument();
        // This branch is taken when the owner documents differ, exactly one argument is a
        // ContainerPoint and exactly one is a Range. The order is then decided between the two
        // documents rather than inside them.
        if (document1 != document2
                && (location1 instanceof ContainerPoint ^ location2 instanceof ContainerPoint)
                && (location1 instanceof Range ^ location2 instanceof Range)
           ) {    	
        	
            // A location with no owner document stands for its own document here and is compared
            // as a node itself.
            DomNode node1 = (DomNode)(document1 != null ? document1 : location1);
            DomNode node2 = (DomNode)(document2 != null ? document2 : location2);
                                         	
        	return compareNodes(node1, node2);
        } else {
            
        	
        	
            final short type1 = location1.getNodeType(); 
            final short type2 = location2.getNodeType(); 
            

            // 1 = element, 2 = attribute, 202 = namespace, 301 = point, 302 = range
            switch (type1) {
                // Against an element or an attribute, the helper is called with the other argument
                // first and its sign is flipped.
                case 202:
                	
                	switch (type2) {
                		case 202: return compareNamespaces((NamespaceNode) location1, (NamespaceNode) location2);
                		case 2: return -1 * compareAttrToNamespace((AttrImpl) location2, (NamespaceNode) location1);
                		case 1:   return -1 * compareNodeToNamespace((DomNode) location2, (NamespaceNode) location1);
                		case 301:  return compareNamespaceToPoint((NamespaceNode) location1, (ContainerPoint) location2);
                		case 302:   return compareNamespaceToRange((NamespaceNode) location1, (Range) location2);
                		default: return -1 * compareNodeToNamespace((DomNode) location2, (NamespaceNode) location1);
                	}
                case 2:
                	
                	switch (type2) {
                		case 2: return compareAttrs((AttrImpl) location1, (AttrImpl) location2);
                		case 202: return compareAttrToNamespace((AttrImpl)location1, (NamespaceNode) location2);
                		case 1: return -1 * compareNodeToAttr((DomNode) location2, (AttrImpl) location1);
                		case 301:  return compareAttrToPoint((AttrImpl) location1, (ContainerPoint) location2);
                		case 302:   return compareAttrToRange((AttrImpl) location1, (Range) location2);
                		default: return -1 * compareNodeToAttr((DomNode) location2, (AttrImpl) location1);
                	}
                case 1:
                	
                	switch (type2) {
                		case 1: return compareNodes((DomNode) location1, (DomNode) location2);
                		case 2: return compareNodeToAttr((DomNode) location1, (AttrImpl) location2);
                		case 202: return compareNodeToNamespace((DomNode) location1, (NamespaceNode) location2);
                		case 301:  return compareNodeToPoint((DomNode) location1, (ContainerPoint) location2);
                		case 302:   return compareNodeToRange((DomNode) location1, (Range) location2);
                		default: return compareNodes((DomNode) location1, (DomNode) location2);
                	}
                	
                // Against a node, an attribute or a namespace, the point is passed as the second
                // argument of the node-to-point helper and the result is negated.
                case 301:
                	
                	switch (type2) {
                		case 1: return -1 * compareNodeToPoint((DomNode) location2, (ContainerPoint) location1);
                		case 2: return -1 * compareAttrToPoint((AttrImpl)location2, (ContainerPoint) location1);
                		case 202: return -1 * compareNamespaceToPoint((NamespaceNode)location2, (ContainerPoint) location1);
                		case 302:   return comparePointToRange((ContainerPoint) location1, (Range) location2);
                		case 301:  return comparePoints((ContainerPoint) location1, (ContainerPoint) location2);
                		default: return -1 * compareNodeToPoint((DomNode) location2, (ContainerPoint) location1);
                	}
                // Every mixed case swaps the arguments and negates the result; two ranges go to
                // compareRanges.
                case 302:

                	switch (type2) {
                		case 1: return -1 * compareNodeToRange((DomNode) location2, (Range) location1);
                		case 2: return -1 * compareAttrToRange((AttrImpl) location2, (Range) location1);
                		case 202: return -1 * compareNamespaceToRange((NamespaceNode) location2, (Range) location1);
                		case 301:  return -1 * comparePointToRange((ContainerPoint) location2, (Range) location1);
                		case 302: return compareRanges((Range) location1, (Range) location2);
                		default: return -1 * compareNodeToRange((DomNode) location2, (Range) location1);
                	}
                	
                // A location of any unlisted type is treated as a plain DomNode and is ordered
                // like an element.
                default: 

                	switch (type2) {
            			case 1: return compareNodes((DomNode) location1, (DomNode) location2);
            			case 2: return compareNodeToAttr((DomNode) location1, (AttrImpl) location2);
            			case 202: return compareNodeToNamespace((DomNode)location1, (NamespaceNode) location2);
            			case 301:  return compareNodeToPoint((DomNode) location1, (ContainerPoint) location2);
            			case 302: return compareNodeToRange((DomNode) location1, (Range) location2);
                		default: return compareNodes((DomNode) location1, (DomNode) location2);
                	}                
            }
        }
    }
    
    /**
     * Scans forward from node1 through its following siblings. Finding node2 means node1 comes
     * first (-1); running off the end means node2 must precede it (1). Both nodes are assumed to
     * share a parent.
     */
    private static int compareSiblings(final Node node1, final Node node2) {
        Node pointer = node1;        
        while (pointer != null) {
            if (pointer.equals(node2)) return -1;
            pointer = pointer.getNextSibling();
        }
        return 1;
    }

    /**
     * Climbs currentLevel - targetLevel parents; for a node at depth 5 and a target of 3, that is
     * two getParent calls. currentLevel must be the node's true depth, since each step assumes a
     * parent exists.
     */
    private static DomNode ancestorAtLevel(DomNode node, int targetLevel, int currentLevel) {
        while (currentLevel>targetLevel) {
            node = (DomNode) node.getParent();
            currentLevel--;
        }
        return node;
    }
    
    /**
     * When owner libraries differ or are absent, or the nodes are not both library children, both nodes are lifted to the same depth, and an ancestor
     * precedes its descendant. Both then climb together until their parents match. This leaves
     * sibling children of the common ancestor.
     */
    private final static int compareNodes(DomNode node1, DomNode node2) {
    	

    	// If both nodes are library nodes of the same non-null owner library, the climb below is
    	// skipped. ancestor1 then stays that library, so the type test at the end hands the pair
    	// to it directly.
    	DomNode ancestor1 = node1.getOwnerLibrary();
    	DomNode ancestor2 = node2.getOwnerLibrary();
    	if (ancestor1 == null || !ancestor1.equals(ancestor2) || !(node1 instanceof AbstractLibraryNode && node2 instanceof AbstractLibraryNode)) {
    		int level1 = depth(node1);
    		int level2 = depth(node2);
  
    		
        // If the lifted node lands on node1, node1 is its ancestor and comes first. For example,
        // node1 at depth 2 and node2 at depth 4 whose grandparent is node1 gives -1.
        if (level2 > level1) {

        	node2 = ancestorAtLevel(node2, level1, level2);
        	if (node1.equals(node2)) return -1;

        } else if (level2 < level1) {
        	
        	// In the mirror case node2 is an ancestor of node1 and precedes it, so the result is
        	// 1.
        	node1 = ancestorAtLevel(node1, level2, level1);
        	if (node2.equals(node1))
                return 1;
            }
            // At equal depth both nodes climb one level at a time until they share a parent,
            // ending as that parent's children on each side. The loop also stops once ancestor1
            // becomes null, past the root.
            ancestor1 = (DomNode) node1.getParent();
            ancestor2 = (DomNode) node2.getParent();
        while (ancestor1 != null && ! ancestor1.equals(ancestor2)) {
            node1 = ancestor1; node2 = ancestor2;
            ancestor1 = (DomNode) node1.getParent();
            ancestor2 = (DomNode) node2.getParent();
        }
            
    	}
    	
    	// Children of a type-201 node are ordered by LibraryImpl.compareNodeOrder instead of by
    	// their sibling links.
    	if (ancestor1 != null && ancestor1.getNodeType() == 201) {
        
    		return ((LibraryImpl) ancestor1).compareNodeOrder(node1, node2);
    	}

        
    	return compareSiblings(node1, node2);
    	}
    	
    /**
     * Counts the parents above aNode, so a node with no parent has depth 0 and its child has depth
     * 1.
     */
    private static int depth(DomNode aNode) {
        int level = 0;
        DomNode currNode = (DomNode)aNode.getParent();
        while (currNode != null) {
            level++;
            currNode = (DomNode)currNode.getParent();        
        }
        return level;
    }

    /**
     * Places an attribute right after its owner element and before that element's children: the
     * owner precedes it (-1) and a direct child follows it (1). Any other node is compared with
     * the owner element, which also puts deeper descendants of the owner after the attribute.
     */
    private static int compareNodeToAttr(DomNode node, AttrImpl attr) {
        
        Element owner=attr.getOwnerElement();
        
        
        
        if (owner.equals(node)) return -1;
        
        
        if (owner.equals(node.getParent())) return 1;
        
        return compareNodes(node, (DomNode)owner);
    }
        
    /**
     * Uses the same placement as for attributes: a namespace node sits after its owning element
     * and before that element's children.
     */
    private static int compareNodeToNamespace(DomNode node, NamespaceNode namespace) {
        DomNode owner=namespace.getOwningElement();
        
        if (owner.equals(node)) return -1;
        
        
        if (owner.equals(node.getParent())) return 1;
        
        return compareNodes(node, owner);        
    }

    /**
     * A point counts as lying just after its lastDescendant node. A node equal to that node or
     * earlier precedes the point (-1), any later node follows it (1), and the result is never 0.
     */
    private static int compareNodeToPoint(DomNode node, ContainerPoint point) {
        DomNode preceding = point.lastDescendant();
        if (documentOrder(node, preceding) <= 0) return -1;
        else return 1;
    }
    
    /**
     * A range is placed by its start position only, so a node is never treated as inside a range
     * here.
     */
    private static int compareNodeToRange(DomNode node, Range range) {
        return compareNodeToPoint(node, range.getPosition());
    }    
    
    /**
     * Two attributes of one element keep the order of its attribute map, and whichever the loop
     * meets first comes first. Attributes of different elements follow the order of their owners.
     */
    private static int compareAttrs(AttrImpl attr1, AttrImpl attr2) {
        
        Element owner1=attr1.getOwnerElement();
        Element owner2=attr2.getOwnerElement();
        
        if (owner1.equals(owner2)) {
            Attr attr;
            NamedNodeMap atts=owner1.getAttributes();
            for (int i=0; i<atts.getLength(); i++) {
                attr=(Attr) atts.item(i);
                if (attr1.equals(attr)) return -1;
                if (attr2.equals(attr)) return 1;
            }
        }

        return compareNodes((DomNode)owner1, (DomNode)owner2);
    }
    
    /**
     * On one element, namespace nodes precede attributes, so the attribute returns 1. With the
     * node helpers, this orders an element as itself, its namespaces, its attributes, then its
     * children.
     */
    private static int compareAttrToNamespace(AttrImpl attr, NamespaceNode namespace) {
        
        Element owner1=attr.getOwnerElement();
        DomNode owner2=namespace.getOwningElement();
        

        if (owner1.equals(owner2)) return 1;
        
        return compareNodes((DomNode) owner1, owner2);        
    }    
    
    private static int compareAttrToPoint(AttrImpl attr, ContainerPoint point) {
        return compareNodeToPoint((DomNode) attr, point);
    }
    
    private static int compareAttrToRange(AttrImpl attr, Range range) {
        return compareAttrToPoint(attr, range.getPosition());
    }        

    /**
     * On one element, the order follows getNamespaceNodes, matched by node name rather than by
     * identity. Namespace nodes of different elements follow their owners.
     */
    private static int compareNamespaces(NamespaceNode namespace1, NamespaceNode namespace2) {
        
        DomNode owner1=namespace1.getOwningElement();
        DomNode owner2=namespace2.getOwningElement();
        
        if (owner1.equals(owner2)) {

            ElementImpl el1=(ElementImpl) owner1;
            Iterator i=el1.getNamespaceNodes();
            NamespaceNode n;
            while (i.hasNext()) {
                n = (NamespaceNode) i.next();
                if (namespace1.getNodeName().equals(n.getNodeName())) return -1;
                if (namespace2.getNodeName().equals(n.getNodeName())) return 1;
            }
                       
        }
        
        return compareNodes((DomNode) owner1, (DomNode) owner2);
    }

    private static int compareNamespaceToPoint(NamespaceNode namespace, ContainerPoint point) {
        return compareNodeToPoint((DomNode) namespace, point);
    }
    
    private static int compareNamespaceToRange(NamespaceNode namespace, Range range) {
        return compareNamespaceToPoint(namespace, range.getPosition());
    }    
    
        
    /**
     * Points with the same lastDescendant tie, except when point1 has kind 0: then the lower index
     * comes first. For example, index 3 against 5 gives -1, and equal indexes give 0. Only
     * point1's kind is checked. Points on different nodes follow the order of those nodes.
     */
    public static int comparePoints(ContainerPoint point1, ContainerPoint point2) {
        DomNode preceding1 = point1.lastDescendant();
        DomNode preceding2 = point2.lastDescendant();
        if (preceding1.equals(preceding2)) {
    		if (point1.getKind() == 0) {
	            int index1 = point1.getIndex();
	            int index2 = point2.getIndex();
	            if (index1 == index2) return 0;
	            if (index1 > index2) return 1;
	            return -1;
	        } else return 0;
        } else {
           return documentOrder(preceding1, preceding2);
        }
    }
    
    private static int comparePointToRange(ContainerPoint point, Range range) {
        return comparePoints(point, range.getPosition());
    }

    /**
     * Ranges are ordered by start position and, when the starts tie, by end point; equal starts
     * and ends give 0.
     */
    private static int compareRanges(Range range1, Range range2) {
        int compareStartPoints = comparePoints(range1.getPosition(), range2.getPosition());
        if (compareStartPoints == 0) return comparePoints(range1.endPoint(), range2.endPoint());
        else return compareStartPoints;
    }
        
    /**
     * Arguments must be MinetraNode instances, or the cast throws ClassCastException.
     */
    public int compare(Object o1, Object o2) {
        return compareLocations((MinetraNode) o1, (MinetraNode) o2);
    }    
    
}
