package minetra;

import com.minetra.xpath.interfaces.MinetraXPathContextIf;

import org.w3c.dom.Node;

/**
 *  The context for evaluating an XPath query: the current node,
 *  named work-area values and property values.
 */
public interface XPathContext extends MinetraXPathContextIf, NodeAccessor {
    
    /**
     *  Get the current node.
     * 
     * @return node
     */
    public Node getNode();

    /**
     * Get a work-area string value previously created by a call to setAttribute().
     * 
     * @param name Name of the work-area value to fetch.
     * @return work-area value for the given name.
     */
    public String getAttribute(String name);

    /**
     * Set a work-area string value.
     * 
     * @param name name of the work-area value to create.
     * @param value string value of the work-area value. 
     */
    public void setAttribute(String name, String value);

    /**
     * Clear all work-area values.
     */
    public void clear();

    /**
     * Get the value of a property.
     * 
     * @param name name of the property value to fetch.
     */
    public String getProperty(String name);

	Node getHereNode();
	Node getChild();

	/**
	 * Selects by a type given as a string and returns a ResultValue, not a Node.
	 */
	XPathObject getNextNode(String type);
   
}
