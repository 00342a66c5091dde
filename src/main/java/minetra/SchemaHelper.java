package minetra;

import com.minetra.error.MinetraException;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SchemaHelper class is a class for wrapping a lot of DOM functionality we need for Schema objects. Since a lot of this
 * functionality is duplicated in every Schema object class (particularly when implementing an EnumerationFacet type),
 * this class bundles this functionality so it can be used by other Schema objects.
 * 
 */
public class SchemaHelper {
	/**
	 * the actual DOM node this Schema object is connected to
	 */
	private Node relatedNode = null;
	/**
	 * the owner document of the relatedNode
	 */
	private MinetraDocument document = null;
	/**
	 * if true, only the internal subset is considered while fetching relevant information from the XML Schema
	 */
	public boolean internalSubsetOnly;

	/**
	 * Constructor for a SchemaHelper class
	 * 
	 * @param node
	 *            the related node
	 * @param doc
	 *            the owner document
	 * @param internalSubset
	 *            if true, only the internal subset will be taken into account
	 */
	public SchemaHelper(Node node, MinetraDocument doc, boolean internalSubset) {
		this.relatedNode = node;
		this.document = doc;
		this.internalSubsetOnly = internalSubset;
	}

	/**
	 * Constructor for a SchemaHelper class. The related node and the owner document will be <code>null</code>, the
	 * <i>internalSubset</i> flag <code>false</code>
	 */
	public SchemaHelper() {
		this(null, null, false);
	}

	/**
	 * Always throws. Callers use it for operations that are not supported.
	 */
	/** Refuses a change to a declaration of a read-only schema document. */
	public void checkWritable() {
		if (document != null && document.isReadOnly()) {
			throw new MinetraDomException(org.w3c.dom.DOMException.NO_MODIFICATION_ALLOWED_ERR, "the schema document is read only");
		}
	}

	public static void throwNotSupported() {
		throw new MinetraException(MinetraException.AS_UNSUPPORTED_METHOD);
	}

	/**
	 * Getter for the <i>relatedNode</i> member
	 * 
	 * @return Node
	 */
	public Node getRelatedNode() {
		return relatedNode;
	}

	/**
	 * Getter for the <i>document</i> field
	 * 
	 * @return MinetraDocument
	 */
	public MinetraDocument getDocument() {
		return this.document;
	}

	/**
	 * Getter for the ownerDocument of this SchemaHelper. Same as {@link #getDocument}, actually..
	 * 
	 * @return MinetraDocument
	 */
	public MinetraDocument getOwnerDocument() {
		return this.document;
	}

	/**
	 * Setter for the <i>relatedNode</i> field
	 * 
	 * @param r
	 *            the new node related to this SchemaHelper
	 */
	public void setRelatedNode(Node r) {
		this.relatedNode = r;
	}

	/**
	 * Setter for the <i>document</i> field
	 * 
	 * @param doc
	 *            the new owner document
	 */
	public void setDocument(MinetraDocument doc) {
		this.document = doc;
	}

	/**
	 * Method for clearing the cache belonging to the owner document
	 */
	public void clearCache() {
		// Only a SchemaDocument owner has a cache. For any other document, or none, nothing
		// happens.
		if (this.document instanceof SchemaDocument) {
			SchemaDocument sd = (SchemaDocument) this.document;
			// reserve is called even when the cache pool turns out to be null.
			SessionDtdCache.reserve(sd);

			DtdCache cache = sd.getCachePool();
			if (cache != null) {
				cache.clear();
			}
		}
	}

	/**
	 * General method for retrieving the value of an attribute of the related node
	 * 
	 * @param s
	 *            the attribute name
	 * @return String
	 */
	public String getAttributeValue(String s) {
		// Reads by plain name, while setAttributeValue writes a namespaced attribute.
		// getNamespacedAttribute finds both kinds. Null is returned both for no related node and
		// for a missing attribute. The related node must be an Element.
		if (relatedNode != null) {
			if (((Element) relatedNode).hasAttribute(s))
				return ((Element) relatedNode).getAttribute(s);
		} else {
			return null;
		}
		return null;
	}

	/**
	 * General method for setting the value of an attribute of the related node
	 * 
	 * @param s
	 *            the attribute name
	 * @param newVal
	 *            the new value for the attribute
	 */
	public void setAttributeValue(String s, String newVal) {
		// The cache is cleared before the change, even when there is no related node to change.
		clearCache();
		if (relatedNode != null) {
			((Element) relatedNode).setAttributeNS(namespaceFor(s), s, newVal);
		}
	}

	/**
	 * General method for removing an attribute from the related node
	 * 
	 * @param s
	 *            the attribute name
	 */
	public void removeAttribute(String s) {
		clearCache();
		// Unlike setAttributeValue, this requires a related node. With none, elt is null and the
		// call throws NullPointerException.
		this.removeNamespacedAttribute((Element) this.getRelatedNode(), s);
	}

	/**
	 * Two SchemaHelpers are equal if their related nodes are equal.
	 * 
	 * @param obj
	 *            the object to compare with
	 * @return boolean
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof SchemaHelper) {
			// A helper without a related node equals only itself. This matches hashCode, which
			// then falls back to the identity hash.
			return relatedNode != null && relatedNode.equals(((SchemaHelper) obj).getRelatedNode());
		}
		return false;
	}

	/**
	 * Returns the hashcode for this object. Delegates to the relatedNode's <code>hashCode()</code> method.
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		if (relatedNode != null)
			return relatedNode.hashCode();
		return super.hashCode();
	}

	/**
	 * Returns the namespace to be used in namespace aware operations with the given (qualified) name. To distinguish
	 * extensions to the XML Schema spec from the spec
	 * 
	 * @param name
	 *            the qualified name
	 * @return String
	 */
	private String namespaceFor(String name) {
		// The check is a literal prefix match. Only names beginning "ext:" get the extension
		// namespace, and every other name, with any prefix, gets the XML Schema namespace.
		if (name.startsWith("ext:")) {
			return "http://www.vendor.example/ns/2001/schema-extension";
		} else {
			return "http://www.w3.org/2001/XMLSchema";
		}
	}

	/**
	 * Convenience method for creating an element in the DOM tree belonging to this SchemaHelper's <i>document</i>.<br>
	 * If qualifiedName starts with <code>ext:</code>, the element will get the schema extension namespace, otherwise
	 * it'll get namespace http://www.w3.org/2001/XMLSchema
	 * 
	 * Same goes for the attribute methods below. It is intended to be here to avoid too much code duplication in
	 * SchemaObject classes.
	 * 
	 * @param qualifiedName
	 *            qualifiedName of the new elementtype
	 * @return Element
	 */
	public Element createElement(String qualifiedName) {
		clearCache();
		return this.getDocument().createElementNodeNS(namespaceFor(qualifiedName), qualifiedName);
	}

	/**
	 * Convenience method for creating an attribute in the DOM tree belonging to this SchemaHelper's <i>document</i>
	 * 
	 * For a detailed explanation on creating namespaced elements or attributes, see {@link #createElement }.
	 * 
	 * @param elt
	 *            the element the attribute will belong
	 * @param qualifiedName
	 *            the name of the new attribute
	 * @param value
	 *            the value of the attribute
	 * @return Attr
	 */
	public Attr createAttribute(Element elt, String qualifiedName, String value) {
		clearCache();
		Attr attribute = this.getDocument().newAttributeNS(namespaceFor(qualifiedName), qualifiedName);
		attribute.setValue(value);

		// DOM replaces any existing attribute with the same namespace and local name on elt.
		elt.setAttributeNodeNS(attribute);

		return attribute;
	}

	/**
	 * Convenience method for removing a namespaced attribute from an element, if it is present.
	 * 
	 * For a detailed explanation on creating namespaced elements or attributes, see {@link #createElement }.
	 * 
	 * @param elt
	 *            the element to remove the attribute from
	 * @param qualifiedName
	 *            the attribute name
	 */
	public void removeNamespacedAttribute(Element elt, String qualifiedName) {
		clearCache();
		String localName = qualifiedName.substring(qualifiedName.indexOf(':') + 1);
		if (elt.hasAttributeNS(namespaceFor(qualifiedName), localName)) {
			elt.removeAttributeNS(namespaceFor(qualifiedName), localName);
		}
		// no else: a missing attribute is simply left alone.
	}

	/**
	 * Convenience method for getting the value of an attribute, independent of how the attribute was created (namespaced
	 * or not)
	 * 
	 * For a detailed explanation on creating namespaced elements or attributes, see
	 * {@link #createElement(String)}.
	 * 
	 * @param elt
	 *            the element to read the attribute from
	 * @param qualifiedName
	 *            the attribute name
	 * @return String
	 */
	public String getNamespacedAttribute(Element elt, String qualifiedName) {
		// The namespaced form is checked first. The plain-name fallback finds attributes that were
		// set without a namespace.
		if (elt.hasAttributeNS(namespaceFor(qualifiedName), qualifiedName)) {
			return elt.getAttributeNS(namespaceFor(qualifiedName), qualifiedName);
		} else if (elt.hasAttribute(qualifiedName)) {
			return elt.getAttribute(qualifiedName);
		} else {
			return null;
		}
	}

	/**
	 * Getter for the document element of this SchemaHelper's owner Document. Can be <code>null</code>, if there is no
	 * owner Document.
	 * 
	 * @return Element
	 */
	public Element getDocumentElement() {
		Document doc = getDocument();
		if (doc != null)
			return doc.getDocumentElement();
		else
			return null;
	}

	/**
	 * Method for returning ElementTypes from the document tree of the ownerdocument whose <i>name</i> attribute matches
	 * the given name.
	 * 
	 * @param eltName
	 *            the name of the wanted elementtype
	 * @return the wanted element declaration
	 */
	public Element findElementDeclaration(String eltName) {
		Iterator declIterator = getSchemaDeclarations();
		while (declIterator.hasNext()) {
			Element declaration = (Element) declIterator.next();
			// Tag names are compared exactly, so a prefixed "xs:element" does not match. A missing
			// name attribute reads as "", so eltName "" matches unnamed declarations.
			if (declaration.getTagName().equals("element")
					&& declaration.getAttribute("name").equals(eltName)) {
				return declaration;
			}
		}

		return null;
	}

	/**
	 * Method for returning all AttributeTypes from the document tree of the ownerdocument that belong to the
	 * elementtype whose name (attribute) matches the given name.
	 * 
	 * @param eltName
	 *            the name of the elementtype
	 * @return Enumeration of AttributeTypes
	 */
	public Enumeration<Element> findAttributeDeclarations(String eltName) {
		Vector<Element> result = new Vector<Element>();
		Iterator declIterator = getSchemaDeclarations();
		while (declIterator.hasNext()) {
			Element declaration = (Element) declIterator.next();
			if (declaration.getTagName().equals("attribute")
					&& declaration.getAttribute("ext:element").equals(eltName)) {
				result.addElement(declaration);
			}
		}
		return result.elements();
	}

	/**
	 * return an iterator that returns schema-declaration elements added to the related document.
	 * 
	 * Depending on the <i>internalSubsetOnly</i> flag, return only document elements stored in the internal subset
	 * portion of the document.
	 * 
	 * @return Iterator ElementTypes - all the schema declarations
	 */
	public Iterator<ElementImpl> getSchemaDeclarations() {
		// The owner document must be a SchemaDocument. Any other document throws
		// ClassCastException, and a null one throws NullPointerException.
		SchemaDocument schemaDoc = (SchemaDocument) this.getDocument();
		return schemaDoc.getDeclarations(internalSubsetOnly);
	}

	/**
	 * Return an enumeration that contains the given element and all elements below it. Empty if <i>root</i> is
	 * <code>null</code>.
	 * 
	 * @return Enumeration of the elements in the subtree of root
	 */
	public Enumeration<Element> getAllElements(Element root) {
		Vector<Element> result = new Vector<Element>();
		if (root != null)
			collectElements(root, result);
		return result.elements();
	}

	private void collectElements(Element root, Vector<Element> result) {
		// Pre-order: for root r with children a (which holds b) and c, the result is r, a, b, c.
		// Recursion depth equals the element depth.
		result.addElement(root);
		Node child = root.getFirstChild();
		while (child != null) {
			if (child instanceof Element) {
				collectElements((Element) child, result);
			}
			child = child.getNextSibling();
		}
	}
	
	public String toString(){
		if(getRelatedNode()!=null)
			return getClass().getName() + ": [model " + getRelatedNode().toString()+"]";
		return super.toString();
	}
}
