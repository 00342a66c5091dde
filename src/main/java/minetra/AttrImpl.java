package minetra;

import org.apache.xerces.xs.AttributePSVI;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.impl.xs.AttributePSVImpl;
import org.apache.xerces.xs.ItemPSVI;
import org.apache.xerces.xs.XSException;
import org.apache.xerces.xs.XSValue;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Attribute node whose value is stored on the node itself; its single text child is a proxy built
 * from that value, never a stored node.
 */
public class AttrImpl extends AttributeNode implements Attr,
		AttributePSVI {
	public AttrImpl(PageHandle problemsOwner, int page) {
		super(problemsOwner, page);
	}

	/**
	 * The qualified name is split into local name and prefix, and each part plus the namespace URI
	 * is turned into a code of the document's name table.
	 */
	public static AttrImpl create(MinetraDocument doc, String qName, String value,
			boolean specified, int type, String uri, boolean namespaceAware) {
		NameTable names = doc.getNameTable();
		int nameCode = names.codeFor(getLocalPartOf(qName), true);
		int uriCode = names.codeFor(uri, true);
		String pfx = getPrefixOf(qName);
		int pfxCode = names.codeFor(pfx, true);
		int origSlot = -1;
		int nextSlot = -1;
		return createAttribute(doc,
				namespaceAware, specified, type, nameCode, uriCode, pfxCode,
				origSlot, nextSlot, value);
	}

	/** A copy of the attribute's schema information that does not change with the attribute. */
	public ItemPSVI constant() {
		return new AttributePSVImpl(true, this);
	}

	public boolean isConstant() {
		return false;
	}

	public XSValue getSchemaValue() {
		throw new XSException(XSException.NOT_SUPPORTED_ERR, "Unsupported function");
	}

	/** Whether the attribute was made namespace aware (it has a local name). */
	public boolean hasLocalName() {
		return isNamespacesNode();
	}

	/**
	 * Indicate it is an attribute node.
	 */

	public short getNodeType() {
		return ATTRIBUTE_NODE;
	}

	/**
	 * The element returned here is used as the owner element throughout: for getOwnerElement, the
	 * XPath parent and the schema lookups.
	 */
	public ElementImpl getOwnerElementImpl() {
		return getOwnerDomElement();
	}

	/***************************************************************************
	 * Methods from interface Attr in dom
	 **************************************************************************/
	/**
	 * Return the name of the attribute
	 * 
	 * @return the name
	 */

	public String getName() {
		return getNodeName();
	}

	/**
	 * Return the value of the attribute
	 * 
	 * @return the value
	 */

	public String getValue() {
		return getAttrValue();
	}

	/**
	 * Specify the string to be set as value on this attribute
	 * 
	 * @param value
	 *            java.lang.String
	 */

	public void setValue(String value) {
		// The node is detached before the value changes and reattached after, the same pattern
		// setAttributeType uses to update its ordering in the element's internal structures. Any
		// explicit set also marks the attribute as specified.
		checkWritable();
		beginUpdate();
		MinetraDocument doc = getDocumentFallback();
		doc.detachNode(this);
		setSpecified(true);
		setAttrValue(value);
		doc.attachNode(this);
		endUpdate();
	}

	/***************************************************************************
	 * Post Schema Validation Infoset (PSVI)
	 **************************************************************************/

	/**
	 * Get the attribute declaration that corresponds to this attribute.
	 * 
	 * @return XSAttributeDeclaration that corresponds to this attribute.
	 */
	public XSAttributeDeclaration getAttributeDeclaration() {
		XSModel model = getSchemaModel();
		if (model != null) {
			return findAttributeDeclaration(model);
		}
		return null;
	}

	/**
	 * Get the type definition for this attribute
	 * 
	 * @return XSTypeDefinition for this attribute.
	 */
	public XSTypeDefinition getTypeDefinition() {
		// first of all, try to take the declared type from the attributes
		// declaration,
		// it is faster.
		XSTypeDefinition typeDef = getDeclaredType();
		// Falls back to the type name stored on the node when no schema declaration yields a type.
		if (typeDef == null) {
			String typeName = getTypeLocalName();
			if (typeName != null) {
				XSModel model = getSchemaModel();
				if (model != null) {
					typeDef = getSchemaModel().getTypeDefinition(typeName,
							getTypeNamespace());
				}
			}
		}
		return typeDef;
	}

	/**
	 * get the type that is specified in the schema for this attribute
	 * 
	 * @return XSTypeDefinition for this attribute
	 */
	public XSTypeDefinition getDeclaredType() {
		XSAttributeDeclaration decl = getAttributeDeclaration();
		if (decl != null)
			return decl.getTypeDefinition();
		return null;
	}

	/**
	 * Find the default value that is specified in the schema for this attribute
	 * 
	 * @return String value of the default attribute, null if this attribute has
	 *         not a default.
	 */
	public String getSchemaDefault() {
		// Defaults are reported only for an attribute whose validity is VALID; otherwise null.
		if (getValidity() == AttributePSVI.VALIDITY_VALID) {
			return findSchemaDefault();
		}
		return null;
	}

	/**
	 * helper function to find the schema default value
	 * 
	 * @return String value for the default attribute. null if this attribute
	 *         has not a default value. If there is no global attribute
	 *         declaration, the attribute uses of the owner element's complex
	 *         type are searched.
	 */
	private String findSchemaDefault() {
		XSModel model = getSchemaModel();
		if (model != null) {
			XSAttributeDeclaration decl = model.getAttributeDeclaration(
					getLocalName(), getNamespaceURI());
			// A global declaration takes precedence. If it exists but has no default (fixed or
			// none), null is returned and the owner element's attribute uses are not consulted.
			// Fixed values are never returned as defaults.
			if (decl != null) {
				if (decl.getConstraintType() == XSConstants.VC_DEFAULT) {
					return decl.getConstraintValue();
				}
			} else {
				// Find the attribute that matches this in the owner element's
				// complex type
				if (getOwnerElementImpl() != null) {
					XSTypeDefinition typeDef = getOwnerElementImpl()
							.getTypeDefinition();
					if ((typeDef != null)
							&& (typeDef instanceof XSComplexTypeDefinition)) {
						XSObjectList objs = ((XSComplexTypeDefinition) typeDef)
								.getAttributeUses();
						// The first use whose declaration matches and carries a default wins.
						for (int k = 0; k < objs.getLength(); k++) {
							XSAttributeUse attrUse = (XSAttributeUse) objs
									.item(k);
							if (matchesObject(attrUse
									.getAttrDeclaration())) {
								if (attrUse.getConstraintType() == XSConstants.VC_DEFAULT) {
									return attrUse.getConstraintValue();
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Get the "most specific" schema document used to validate this attribute.
	 * If this attribute was validated against a schema grammar, this method
	 * must return the schema document where a corresponding attribute
	 * declaration is embedded.
	 * 
	 * @return the "most specific" schema document used to validate this
	 *         attribute
	 */
	public String getValidationContext() {
		if (getOwnerElementImpl() != null) {
			return getOwnerElementImpl().getValidationContext();
		}
		return null;
	}

	/**
	 * Get the normalized value for this attribute. Validity must be valid.
	 * 
	 * @return normalized value for this attribute. Validity must be valid.
	 */
	public String getSchemaNormalizedValue() {
		// The stored value is returned as is, and only when validity is VALID.
		if (getValidity() == AttributePSVI.VALIDITY_VALID) {
			return getValue();
		}
		return null;
	}

	/**
	 * Get the type code of the schema definition for this node.
	 * 
	 * @return Type code for the node.
	 */
	public int getSchemaTypeCode() {
		int schemaCode = super.getSchemaTypeCode();
		// Codes of 300 or below are never returned; they are replaced by 349.
		if (schemaCode > 300) {
			return schemaCode;
		}
		return 349;
	}

	/**
	 * Get the corresponding attribute declaration in the model for this
	 * attribute
	 * 
	 * @param model
	 *            the xerces model to which this attribute is related
	 * @return XSAttributeDeclaration
	 */
	public XSAttributeDeclaration findAttributeDeclaration(XSModel model) {
		XSAttributeDeclaration attrDecl = model.getAttributeDeclaration(
				getLocalName(), getNamespaceURI());
		// Global declarations are checked first. Local ones are searched in the owner element's
		// complex type, and with no owner element the result is null.
		if (attrDecl != null) {
			return attrDecl;
		} else {
			// attribute has not been declared globally in the schemas,
			// look in the type definition of the owner element
			ElementImpl ownerElem = getOwnerElementImpl();
			if (ownerElem != null) {
				XSTypeDefinition typeDef = ownerElem.getTypeDefinition();
				// With no type on the owner element, the type of its schema element declaration is
				// used instead.
				if (typeDef == null) {
					// No type definition for the owner element, fall back to
					// the element's declaration in the schema.
					XSElementDeclaration elemDecl = getOwnerElementImpl()
							.findElementDeclaration(model);
					if (elemDecl != null) {
						typeDef = elemDecl.getTypeDefinition();
					}
				}
				if ((typeDef != null)
						&& (typeDef instanceof XSComplexTypeDefinition)) {
					XSObjectList attrUses = ((XSComplexTypeDefinition) typeDef)
							.getAttributeUses();
					if (attrUses != null) {
						for (int k = 0; k < attrUses.getLength(); k++) {
							XSAttributeDeclaration decl = ((XSAttributeUse) attrUses
									.item(k)).getAttrDeclaration();
							if (decl != null && matchesObject(decl)) {
								return decl;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Clone the attribute. Attributes are always cloned shallow.
	 */
	public DomNode cloneNode(boolean deep, MinetraDocument target) {
		// The deep flag is ignored because the value lives on the attribute itself, so there are
		// no child nodes to copy.
		return super.cloneWithDocument(false, target);
	}

	/** Return the attribute type code. */

	public int getAttrTypeCode() {
		return getAttrType();
	}

	/**
	 * Set the attribute type and update its ordering in any of the element's
	 * internal data structures.
	 */
	public void setAttributeType(int attrType) {
		// Detached and reattached so the changed type reorders the node in the document's
		// structures.
		MinetraDocument doc = getDocumentFallback();
		doc.detachNode(this);
		setAttrType(attrType);
		doc.attachNode(this);
	}

	/***************************************************************************
	 * Util functions
	 **************************************************************************/

	public boolean isIdAttribute() {
		return isId();
	}

	/** Tells wether this is an ID attribute. */

	public boolean isId() {
		int type = getAttrTypeCode();
		// Code 1 is "ID" in getTypeCode.
		return (type == 1);
	}

	/** The storage type of an attribute the DTD types ID, IDREF or IDREFS is xs:ID, xs:IDREF or xs:IDREFS (324..326). */
	public short getStorageType() {
		int type = getAttrTypeCode();
		return type >= 1 && type <= 3 ? (short) (323 + type) : super.getStorageType();
	}

	/**
	 * Looks up this attribute in the DTD declarations of the given owner
	 * element and applies the declared attribute type.
	 */
	public void checkPrefix(String pfx) {
		SchemaDocument as = getDocument().getDoctypeDocument();
		if (as != null) {
			DtdElementCache cache = as.getDtdCache();
			// pfx is used as the element name for the DTD attribute lookup. With no DTD holder or
			// no matching declaration, the type is left unchanged.
			AttributeDecl attrCache = cache.getAttribute(pfx, getName());
			if (attrCache != null) {
				// Found it in the DTD, lets set the type we found in the
				// element declaration
				setAttributeType(attrCache.getType());
			}
		}
	}

	/**
	 * Returns the numeric code for an attribute type; 15 for an unknown or
	 * missing type.
	 */

	public static int getTypeCode(String attrType) {
		// Codes do not follow the order of the checks, for example NMTOKEN is 4 and ENTITY is 6.
		// Keep this in step with attrTypeName, which is its inverse.
		if (attrType == null) {
			return 15;
		}
		if (attrType.equals("CDATA")) {
			return 0;
		}
		if (attrType.equals("ID")) {
			return 1;
		}
		if (attrType.equals("IDREF")) {
			return 2;
		}
		if (attrType.equals("IDREFS")) {
			return 3;
		}
		if (attrType.equals("ENTITY")) {
			return 6;
		}
		if (attrType.equals("ENTITIES")) {
			return 7;
		}
		if (attrType.equals("NMTOKEN")) {
			return 4;
		}
		if (attrType.equals("NMTOKENS")) {
			return 5;
		}
		if (attrType.equals("NOTATION")) {
			return 8;
		}
		return 15;
	}

	/**
	 * Returns null for 15 and for any code outside 0..8.
	 */
	public static String attrTypeName(int attrType) {
		String attrString = null;
		switch (attrType) {
		case 0:
			attrString = "CDATA";
			break;
		case 1:
			attrString = "ID";
			break;
		case 2:
			attrString = "IDREF";
			break;
		case 3:
			attrString = "IDREFS";
			break;
		case 4:
			attrString = "NMTOKEN";
			break;
		case 5:
			attrString = "NMTOKENS";
			break;
		case 6:
			attrString = "ENTITY";
			break;
		case 7:
			attrString = "ENTITIES";
			break;
		case 8:
			attrString = "NOTATION";
			break;

		}
		return attrString;
	}

	/***************************************************************************
	 * Copy this attribute into the given document
	 **************************************************************************/
	public DomNode copyInto(MinetraDocument doc) {
		// The value of getAttrTypeCode() is passed as the attribute type code, the same value isId
		// compares with 1.
		return doc.newAttribute(getNamespaceURI(), getName(),
				getValue(), getSpecified(), getAttrTypeCode(), hasLocalName());
	}

	public String getAttrSpec() {
		// For example, name "id" gives "@id".
		return new StringBuffer().append('@').append(getName()).toString();
	}

	/***************************************************************************
	 * Methods from interface Node in dom
	 **************************************************************************/
	/**
	 * Return the value of the attribute node
	 */

	public String getNodeValue() {
		return getValue();
	}

	/**
	 * Specify the string which we want the attr value to be set to
	 * 
	 * @param nodeValue
	 *            java.lang.Sting
	 */

	public void setNodeValue(String nodeValue) {
		setValue(nodeValue);
	}

	/**
	 * Add a child node to this attribute node
	 * 
	 * @param newChild
	 *            the child node
	 * @return the child added Will add the child at the end of the list of
	 *         children
	 */

	public Node appendChild(Node newChild) throws DOMException {
		return insertChild(newChild, false);
	}

	private Node insertChild(Node newChild, boolean before) {
		checkWritable();
		short type = newChild.getNodeType();
		if (type != Node.TEXT_NODE && type != Node.ENTITY_REFERENCE_NODE) {
			throw new MinetraDomException(DOMException.HIERARCHY_REQUEST_ERR,
					"only entity references and text-nodes allowed here");
		}
		checkOwnership((DomNode) newChild);
		Node owner = newChild.getParentNode();
		// Reinserting this attribute's own text proxy is a no-op, since the proxy's parent is this
		// attribute.
		if (!equals(owner)) {
			// Read before the removal, which empties another attribute's text proxy.
			String newval = childText(newChild);
			if (owner != null) {
				// Only remove and reinsert the text if the parents are different
				// i.e. if the same node is reinserted then noop
				owner.removeChild(newChild);
			}
			String oldval = getNodeValue();
			// A non-null reference child can only be the single text child, so "before" prepends
			// the new text to the value.
			if (before) {
				setValue(new StringBuffer().append(newval).append(oldval)
						.toString());
			} else {
				setValue(new StringBuffer().append(oldval).append(newval)
						.toString());
			}
		}
		return newChild;
	}

	/**
	 * Check if this node has children nodes.
	 * 
	 * @return true if there are children false otherwise
	 */

	public boolean hasChildNodes() {
		String value = getValue();
		// An empty value means no children. This matches getTextChild, which returns null for "".
		return (value.length() != 0);
	}

	/**
	 * Return the list of child node of this node
	 * 
	 * @return the list
	 */

	public NodeList getChildNodes() {
		return new AttrChildNodeList();
	}

	public DomNode getFirstChildNode() {
		return getTextChild();
	}

	public DomNode getLastChildNode() {
		return getTextChild();
	}

	/**
	 * Remove the provided child node and return the removed node
	 * 
	 * @param oldChild
	 *            the child to remove
	 * @return the removed node
	 */

	public Node removeChild(Node oldChild) throws DOMException {
		if (!equals(oldChild.getParentNode())) {
			throw new MinetraDomException(DOMException.NOT_FOUND_ERR,
					"old child not found error");
		}
		String oldValue = getValue();
		// The value is cleared, and the old text comes back as a new, detached text node.
		setValue("");
		return getDocumentOrNull().newTextNode(oldValue);
	}

	/**
	 * insert a new child node before the refChild node in the children list
	 * 
	 * @param newChild
	 *            the new node to be inserted
	 * @param refChild
	 *            the reference child node, the new node will be inserted before
	 *            this
	 * @return the inserted child
	 */

	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
		if (refChild == null || equals(refChild.getParentNode())) {
			return insertChild(newChild, refChild != null);
		}
		throw new MinetraDomException(DOMException.NOT_FOUND_ERR,
				"old child not found error");
	}

	/**
	 * replace the oldChild node with the newChild node
	 * 
	 * @param newChild
	 *            the new node
	 * @param oldChild
	 *            the old node
	 * @return the replaced node
	 */

	public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
		// After removal the value is empty, so the appended text becomes the whole new value.
		Node result = removeChild(oldChild);
		appendChild(newChild);
		return result;
	}

	private String childText(Node newChild) {
		String value;
		if (newChild instanceof Text) {
			value = newChild.getNodeValue();
		} else {
			// Entity references contribute their expanded value; a null value counts as "".
			value = ((EntityReferenceImpl) newChild).getEntityValue();
		}
		if (value == null) {
			value = "";
		}
		return value;
	}

	private TextNode getTextChild() {
		String value = getValue();
		// A new proxy is made on every call; proxies compare equal by attribute, not identity.
		return value.equals("") ? (TextNode) null
				: (TextNode) new TextChildProxy(this);
	}
	
	/***************************************************************************
	 * XPath interfaces
	 **************************************************************************/
	
	public void reset() {
	}

	public String asString() {
		return getValue();
	}
	
	public XPathValue getParentNodeImpl() {
		return getOwnerElementImpl();
	}

	public XPathValue getPrevSiblingImpl() {
		return null;
	}

	public XPathValue getNextSiblingImpl() {
		return null;
	}

	public MinetraNode getNavigationParent() {
		return getOwnerElementImpl();
	}

	public MinetraNode getParentWithin(MinetraNode root) {
		// When this attribute is the traversal root, the walk ends here; otherwise it continues at
		// the owner element.
		return equals(root) ? null : getOwnerElementImpl();
	}

	public String getXPathStringValue() {
		return getValue();
	}

	public Range getNodeRange() throws XPathException {
		String value = getValue();
		// The range spans offsets 0 to the value length, with a null value counted as length 0.
		int last = (value != null) ? value.length() : 0;
		return new Range(new ContainerPoint(this, 0), new ContainerPoint(
				this, last));
	}	

	public void writeExtra(BinaryWriter out) {
	}

	public void readExtra(BinaryInput in) {
		copyNameCodesFrom(in.getCurrentNamebase());
	}

	public void changeNamebase(NameTable mgr) {
		copyNameCodesFrom(mgr);
	}

	public void beginEdit() {
	}

	public void endEdit() {
		// Only the first edit marks the attribute specified and notifies the owner element; later
		// edits find it already specified.
		if (!getSpecified()) {
			setSpecified(true);
			ElementImpl elem = getOwnerElementImpl();
			if (elem != null)
				elem.markAttributesChanged();
		}
	}

	public DomNode getFirstChild() {
		return getFirstChildNode();
	}

	public DomNode getLastChild() {
		return getLastChildNode();
	}

	public Element getOwnerElement() {
		return getOwnerElementImpl();
	}

	/** The owner element. */
	public ElementImpl getOwnerNode() {
		return getOwnerElementImpl();
	}

	/** The next attribute of the owner element. */
	public AttrImpl getNextAttribute() {
		return getNextAttr();
	}
	
	/********************************************
	 * Internal nodelist class for the attribute children nodelist
	 *******************************************/
	private class AttrChildNodeList implements NodeList {
		/* The attribute which this childnodelist belongs to */
		public final AttrImpl attr = AttrImpl.this;

		public int getLength() {
			// There is at most one child: 1 when the value is non-empty, otherwise 0.
			return (attr.getTextChild() == null) ? 0 : 1;
		}

		public Node item(int index) {
			return (index != 0) ? (Node) null : attr.getTextChild();
		}
	}

	/********************************************
	 * Internal Text proxy class. It reflects the value of this attribute.
	 * instead of really having a TextChild for the AttrNode.
	 ********************************************/
	private static class TextChildProxy extends TextNode {
		public TextChildProxy(AttrImpl anAttr) {
			// Holds no storage of its own; every read and write goes through the attribute.
			super(null, 0);
			attr = anAttr;
		}

		public MinetraDocument getDocumentFallback() {
			return attr.getDocumentFallback();
		}

		/** The proxy has no page of its own to read its document from (StoredNode.getOwnerDoc). */
		public MinetraDocument getOwnerDoc() {
			return attr.getDocumentFallback();
		}

		public boolean isDefaulted() {
			return attr.isDefaulted();
		}

		/**
		 * Clone this node, and insert the cloned node into doc
		 */
		public TextNode cloneInto(MinetraDocument doc) {
			return doc.newTextNode(getData());
		}

		public String getNodeValue() {
			String value = attr.getValue();
			return value == null ? "" : value;
		}

		public void setNodeValue(String nodeValue) throws DOMException {
			attr.setValue(nodeValue);
		}

		public DomNode getParentLink() {
			return attr;
		}

		public DomNode getNextLink() {
			return null;
		}

		public DomNode getPreviousLink() {
			return null;
		}

		public void normalize() {
		}

		public String getData() {
			return attr.getValue();
		}

		public void setData(String data) throws DOMException {
			attr.setValue(data);
		}

		/** The proxy has no record, so no user data to tell of a clone or import. */
		public void notifyState(short operation, DomNode destination) {
		}

		public Text splitText(int offset) throws DOMException {
			return this;
		}

		public int hashCode() {
			// Equality and hash follow the attribute, so separate proxies for the same attribute
			// are interchangeable.
			return attr.hashCode();
		}

		public boolean equals(Object other) {
			if (attr == null) {
				return other == null;
			}
			return other instanceof TextChildProxy
					&& attr.equals(((TextChildProxy) other).attr);
		}

		/*
		 * DOM Level 2
		 */
		public DomNode getNextSibling() {
			return getNextLink();
		}

		public DomNode getPreviousSibling() {
			return getPreviousLink();
		}

		public DomNode getParentNode() {
			return getParentLink();
		}

		public DomNode copyInto(MinetraDocument doc) {
			return cloneInto(doc);
		}

		private AttrImpl attr;
	}

	/** Reads a node of this kind from a stream (see DomNode.newInstance). */
	public DomNode deserialize18(BinaryInput in) throws java.io.IOException {
		return deserializeNode(in);
	}
}
