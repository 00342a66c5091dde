/*
 * Walks an element's attributes in order and yields a NamespaceNode for each default or prefixed
 * namespace declaration.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;

/** Utility class for going over all namespace declaration attributes of an element */
public class NamespaceDeclIterator implements Iterator {
    
    public NamespaceDeclIterator (ElementImpl parent) {
        attributes = parent.getAttributes();
        index = 0;
    }

    /** find the next namespace declaration attribute of the element. */
    private boolean advance() {
        while (index < attributes.getLength()) {
            Attr attr = (Attr) attributes.item(index++);
            String attrName = attr.getNodeName();
            String attrPrefix = attr.getPrefix();
            // Matches both the default declaration xmlns and any attribute with the xmlns prefix.
            if (attrName.equals("xmlns") ||
                (attrPrefix != null && attrPrefix.equals("xmlns"))) {
                currentAttr = new NamespaceNode((AttrImpl) attr);
                return true;
            }
        }
        currentAttr = null;
        return false;
    }
    
    public boolean hasNext() {
        // started records that the next declaration was already looked up, so repeated hasNext
        // calls do not skip any.
        if (!started) {
            started = true;
            advance();
        }
        return currentAttr != null;
    }
    
    public NamespaceNode nextDeclaration () {
        // Without a prior hasNext it looks ahead itself; clearing started makes the next hasNext
        // advance again. It returns null once the attributes are used up.
        if (!started) {
            advance();
        }
        started = false;
        return currentAttr;
    }
        
    public void remove () {
        throw new MinetraException(MinetraException.INVALID_USE);
    }
    
    public Object next() { return nextDeclaration(); }
    
    private boolean started = false;
    private NamespaceNode currentAttr = null;
    private final NamedNodeMap attributes;
    private int index;
        
}
