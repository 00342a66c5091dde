package minetra;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class to filter XLink elements.
 */
public class XLinkFilter extends NodeCallback {

    public Vector<Node> nodes;
    public String key;
    public String value;

    public XLinkFilter() {
        nodes=new Vector<Node>();
    }

    public XLinkFilter(String key,String value) {
        this();
        this.key=key;
        this.value=value;
    }

   /**
    * Anything that is not an ElementImpl, or any exception while reading it, yields an empty
    * iterator instead of an error.
    */
   public Iterator referencedResources(Element element) {
    try {
        ElementImpl en=(ElementImpl) element;
        return en.getReferencedResources();
    } catch (Exception e) {
        return new Vector<Object>().iterator();
    }
   }

    public Vector<Node> getNodes(){
        return nodes;
    }

    public boolean test(Node node) {
        // With a key set, the xlink attribute named by key must equal value. DOM returns "" for a
        // missing attribute, so with a null value no element passes.
        if (node.getNodeType() != Node.ELEMENT_NODE) return false;
        // If a key/value pair is set, then only elements with a matching
        // attribute are selected.
        if (key!=null){
   //       If an an attribute is specified, then the element should
   //       have an xlink:attribute="value" attribute.
             boolean linkType =
                (
                   ((Element) node).
                          getAttributeNS("http://www.w3.org/1999/xlink",key).
                          equals(value)
                 );
           if (! linkType) return false;
           }
        // This node must be an element node with a specified link type
        String type = ((ElementImpl) node).getLinkType();
        // The cast requires every tested element to be an ElementImpl. Only link types "simple"
        // and "extended" are accepted.
        return
        // Selected nodes belong to a specified link type
                !type.equals("") &&
        // Selecte only simple and exdtended link types
                (type.equals("simple") || type.equals("extended"));
    };

    public void process(Node node) {
        // Matches accumulate in visit order. The vector is never cleared here, so a reused filter
        // keeps earlier results.
        nodes.addElement(node);
    };

}
