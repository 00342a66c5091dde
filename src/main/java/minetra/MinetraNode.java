package minetra;

import com.minetra.dom.interfaces.MinetraLocationIf;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Internal extension of the Node API.
 * <br/>
 * When requiring navigation access to a Node implementation in the internal
 * implementation these extra methods should be used.
 */
public interface MinetraNode extends MinetraLocationIf {

	/**
	 * Methods marked Node have the same signatures as org.w3c.dom.Node, so a DOM node
	 * implementation satisfies them directly.
	 */
	short getNodeType();	    // Node

	Node getParentNode();	    // Node

	Node getFirstChild();	    // Node

	boolean hasChildNodes();	// Node

	Node getPreviousSibling();	// Node

	Node getNextSibling();	    // Node

	NamedNodeMap getAttributes(); // Node

	Document getOwnerDocument();  //Node

	String getLocalName();

	String getNamespaceURI();

	String getXPathName();

	Element getNextSameNameSibling();

	Node getFirstChildElementNamed(int page, int slot);

	ContainerPoint getPosition();

	DomNode getNodeRef();
	
	DomNode getRecord();

	MinetraNode getParentWithin(MinetraNode absoluteroot);

	MinetraNode getNavigationParent();

	String getXPathStringValue() throws XPathException;

	Range getNodeRange() throws XPathException;

	NameTable getNameBase();

	short getLocationType();

	String getStringValue();

}
