package minetra;

import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class filters the elements that reference a given node.
 */
 
public class LinkedNodeFilter extends XLinkFilter {

    // The node that accepted elements must reference
    
    public Node linkedNode;
        
    public LinkedNodeFilter(Node n) 
    {
        linkedNode = n;
    }
    
    /**
     * Accepts only link elements, and returns true as soon as one referenced resource equals
     * linkedNode. Null references are skipped.
     */
    public boolean test(Node n) 
    {
        if (n.getNodeType() == Node.ELEMENT_NODE && ((ElementImpl) n).isLinkElement()) 
        {
            // typecast is ok, the node type was checked before
            Iterator iter = referencedResources((Element)n);
            
            while (iter.hasNext()) 
            {
                Node resource = (Node)iter.next();
                
                if (resource != null) 
                {
                    if (resource.equals(linkedNode)) 
                    {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }

    /**
     * Accepted nodes are appended in the order they are processed.
     */
    public void process(Node candidate) 
    {
        nodes.addElement(candidate);
    }
}
