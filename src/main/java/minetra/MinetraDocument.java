/*
 * Implements a DOM document that lives as a record in a library and doubles as an XLink link base.
 * It creates every kind of node owned by itself and registers each one. It imports foreign nodes
 * recursively and binds DTD and XML Schema models through its doctype and a space-separated schema
 * location string kept in the record's text field. Changing the DTD always runs setActiveASModel
 * or setInternalAS, then linkDoctype, then applyDtdDefaults in that order. State is shared through
 * option bits in the record (8 temporary, 16 lenient error checking, 32 standalone), transient ID
 * caches, and a session-local map holding each document's DOMConfiguration. Serialization writes
 * the name base, then the superclass fields, then links, and deserializeFrom reads them back in
 * that same order.
 */
package minetra;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.xlink.interfaces.MinetraLinkBaseIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.as.ASException;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.ASObject;
import org.w3c.dom.as.ASObjectList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.w3c.dom.traversal.TreeWalker;

public class MinetraDocument extends MinetraDocumentRecord implements MinetraDocumentIf, MinetraLinkBaseIf {

	/**
	 * Maps each document to its DomConfig, one map per session. onLockDowngrade drops the whole
	 * map for that session whatever downgradeLocks says. After that, getDomConfigInternal builds a
	 * fresh DomConfig, so parameters such as the error handler set earlier are gone.
	 */
	private static final SessionLocal<HashMap<MinetraDocument,DomConfig>> configurations = new SessionLocal<HashMap<MinetraDocument,DomConfig>>() {
		public void onLockDowngrade(AbstractSession session, boolean downgradeLocks) {
			clearValue(session);
		}
	};
	// per-session DOM configurations of the documents

	public MinetraDocument(PageHandle page, int slot) {
		super(page, slot);
	}

	/**
	 * The cast fails with ClassCastException if the record at that page slot is not a document.
	 */
	public static MinetraDocument documentFromPage(PageHandle page, int slot) {
		return (MinetraDocument) fromPage(page, slot);
	}

	public static MinetraDocument create(AbstractSegment segment, LibraryImpl ownerLibrary, long id,
	                                   int options) {
		// Bit 8 of options marks a temporary document. For example, options 9 gives 9 & 8 = 8, so
		// the document is temporary and registerExternalNode will skip its non-doctype nodes.
		boolean temporary = (options & 8) != 0;
		MinetraDocument doc = create(segment, temporary, 2, 5, id, options, true);
		// The owner library link is set before initNamebase, which builds the name table against
		// that same library. deserializeFrom keeps the same order.
		doc.setLink(ownerLibrary);
		doc.initNamebase(ownerLibrary, temporary);
		return doc;
	}

	public AttrImpl newAttribute(String namespaceURI, String attributeName, String attributeValue, boolean specified, int attributeType, boolean namespaces) {
		// Every node factory in this class follows this pattern: create the node owned by this
		// document, then hand it to registerExternalNode.
		AttrImpl attr = AttrImpl.create(this, attributeName, attributeValue, specified, attributeType, namespaceURI, namespaces);
		registerExternalNode(attr);
		return attr;
	}

	public AttrImpl newAttributeOfType(String namespaceURI, String attributeName, String attributeValue,
					    boolean specified, String attributeType, boolean namespaces) {
		// The type name is turned into a numeric code by AttrImpl.getTypeCode. The plain creation
		// paths pass null here.
		return newAttribute(namespaceURI,attributeName,attributeValue,specified,AttrImpl.getTypeCode(attributeType),namespaces);
	}

	public MinetraDocument cloneDocument(MinetraDocument document) {
		// Always throws. copy, cloneNode, copyNode, cloneNodeImpl and copyToDocument all end here,
		// so a document cannot be cloned through any of them.
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Cloning of documents is not allowed, use importNode instead");
	}

	public ElementImpl newElement(String namespaceURI, String qualifiedName, boolean checkDefaultAttributes, boolean namespaces) throws DOMException {
		ElementImpl elem = ElementImpl.create(this, namespaceURI, qualifiedName, checkDefaultAttributes, namespaces);
		registerExternalNode(elem);
		return elem;
	}

	public MinetraDocument getDocumentFallback() {
		return this;
	}

	// links of the record: the parent in the library, the first and the last child

	public DomNode getParentLink() {
		return getParent();
	}

	public void attachParent(DomNode newParent) {
		setParent(newParent);
	}

	public DomNode getFirstChildLink() {
		// The first child is kept in the record's DomLink field and the last child in its
		// DomDeepLink field.
		return getDomLink();
	}

	public void attachFirstChild(DomNode newFirst) {
		setDomLink(newFirst);
	}

	public DomNode getLastChildLink() {
		return getDomDeepLink();
	}

	public void attachLastChild(DomNode newLast) {
		setDomDeepLink(newLast);
	}

	/** The schema id field of the record (written by setStoredInputEncoding). */
	private String getSourceName() {
		// Reads the same stored field that getInputEncoding returns. cloneIntoLibrary copies it
		// through setStoredInputEncoding.
		return getStoredInputEncoding();
	}

	/** Gives the copy of this document the same owner, group and other authority. */
	private void copyAuthority(MinetraDocument doc) {
		doc.setOwnerAuthority(getOwnerAuthority());
		doc.setGroupAuthority(getGroupAuthority());
		doc.setOtherAuthority(getOtherAuthority());
	}

	/**
	 * Node ids do not follow document order once nodes are inserted between others, so the nodes
	 * of a document are ordered by the tree.
	 */
	public boolean usesTreeOrder() {
		return true;
	}

	/** Takes a node out of the indexes before its name changes. */
	public void beforeNameChange(DomNode node) {
		// Pairs with afterNameChange. Removing the node from the indexes first keeps the indexes
		// from holding it under its old name.
		detachNode(node);
	}

	/** Puts a renamed node back into the indexes. */
	public void afterNameChange(DomNode node) {
		attachNode(node);
	}

	/** The table that codes the names of the document's elements and attributes. */
	public NameTable getNameTable() {
		return getStoredNamebase();
	}

	/** Searches the element tree for an element carrying an ID attribute with the given value. */
	public Element writeText(String elementID) {
		// Walks only element nodes, in document order, from this document. It returns the first
		// element having an attribute of type code 1 whose value equals elementID, and null if
		// none does. The cost is the number of elements times the number of attributes.
		// getElementById uses it only when no ID index exists. A null elementID never matches,
		// since equals(null) is false.
		DocumentTraversal documentTraversal = new DocumentTraversalImpl();
		TreeWalker treeWalker = documentTraversal.createTreeWalker(this, NodeFilter.SHOW_ELEMENT, null, false);
		ElementImpl element;
		while ((element = (ElementImpl) treeWalker.nextNode()) != null) {
			if (element.hasAttributes()) {
				NamedNodeMap attributes = element.getAttributes();
				int length = attributes.getLength();
				for (int i = 0; i < length; i++) {
					AttrImpl attribute = (AttrImpl) attributes.item(i);
					// Attribute type code 1 is the ID type, the same code createIDAttribute sets.
					if (attribute.getAttrTypeCode() == 1) {
						if (attribute.getNodeValue().equals(elementID)) {
							return element;
						}
					}
				}
			}
		}
		return null;
	}

	public void setDoctype(DocumentTypeImpl domDoctype) {
		// A document takes at most one doctype. The doctype is bound to this document here, before
		// insertDoctype places it in the child list.
		if (getDoctypeNode() != null) {
		    throw new MinetraException(MinetraException.INTERNAL_ERROR, "Setting doctype on document that already has one.");
		}
		domDoctype.bindToDocument(this);
	}

	public void insertDoctype(DocumentType docType) {
		if (docType != null) {
			setDoctype((DocumentTypeImpl) docType);
			Element docElement = getRootElement();
			if (docElement != null) {
				// The doctype goes in front of the root element so that it precedes it in child
				// order. With no root element it simply becomes the last child.
				insertBefore(docType, docElement);
			} else {
				appendChild(docType);
			}
		}
	}

	/** link a child node in the tree */
	public void attachChild(DomNode child) {
		addChild(child, false);
	}

	/** detach a child from the doctree */
	public void detachChild(DomNode child) {
		child.unlink();
	}

	/** do nothing */
	public void setNodeValue(String value) throws DOMException {
	}

	public void delete() {
		// Setting the handler goes through getDomConfigInternal, which may create a config entry.
		// The map removal that follows drops that entry as well.
		setErrorHandler(null);
		// the configuration goes with the document: a new document on its page must not find it
		HashMap<MinetraDocument, DomConfig> configurationMap = configurations.getValue(getSession());
		if (configurationMap != null) {
			configurationMap.remove(this);
		}
		DocumentTypeImpl doctype = findDoctype();
		if (doctype != null) {
			// The doctype's internal subset is removed before super.delete, while the doctype can
			// still be found among the children.
			doctype.removeInternalSubset();
		}
		super.delete();
	}

	public boolean fixupDoctypeIds(String catalogFolderName) {
		DocumentTypeImpl docType = findDoctype();
		if (docType != null) {
			// Returns false when there is no doctype; otherwise it returns whatever setNameValue
			// reports.
			return docType.setNameValue(catalogFolderName);
		}
		return false;
	}

	public String getXmlEncoding() {
		return getEncoding();
	}

	public void setXmlEncoding(String xmlEncoding) {
		setEncoding(xmlEncoding);
	}

	public MinetraDocument copy(boolean deep) {
		return cloneDocument(this);
	}

	public NodeList getChildNodes() {
		// A new list object on each call, built over this document.
		return new LiveChildNodeList(this);
	}

	public DomNode getFirstChildNode() {
		return getFirstChildInternal();
	}

	public DomNode getLastChildNode() {
		return getLastChildInternal();
	}

	public String getNodeName() {
		return "#document";
	}

	public short getNodeType() {
		return Node.DOCUMENT_NODE;
	}

	public DomNode getParentInternal() {
		// A document has no DOM parent, so getParentNode returns null. The library it sits in is
		// reached through getParentLink instead.
		return null;
	}

	public boolean hasAncestor(Node node) {
		// Follows the library parent chain, not the DOM tree. It returns true if the parent link
		// equals node or has node as an ancestor, and false when there is no parent link.
		boolean result = false;
		DomNode parent = getParentLink();
		if (parent != null) {
			result = parent.equals(node) ? true : parent.hasAncestor(node);
		}
		return result;
	}
	
	public AttrImpl newAttribute(String name) throws DOMException {
		// The name is checked against XML 1.0 or 1.1 rules according to the document's version
		// flag. The new attribute is marked specified, has an empty value, no type name and no
		// namespace.
		checkTagName(name, isXml10());
		return newAttributeOfType(null, name, "", true, null, false);
	}

	public AttrImpl newAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
		checkQualifiedName(qualifiedName, isXml10());
		// Checks that the prefix and namespace URI agree before the attribute is created in
		// namespace mode.
		checkNamespace(namespaceURI, qualifiedName);
		return newAttributeOfType(namespaceURI, qualifiedName, "", true, null, true);
	}

	public CDataSectionNode newCDataSection(String data) throws DOMException {
		CDataSectionNode cdata = CDataSectionNode.createCDataSection(this, data);
		registerExternalNode(cdata);
		return cdata;
	}

	/**
	 * Same registration as newCDataSection, but the content comes from a character array and a
	 * length.
	 */
	public CDataSectionNode createCharText(char[] data, int len) throws DOMException {
		CDataSectionNode cdata = CDataSectionNode.createCDataSectionFromChars(this, data, len);
		registerExternalNode(cdata);
		return cdata;
	}

	public CommentNode createCommentNode(String data) {
		CommentNode comment = CommentNode.create(this, data);
		registerExternalNode(comment);
		return comment;
	}
	
	public DocumentFragmentNode newFragment() {
		DocumentFragmentNode fragment = DocumentFragmentNode.createFragment(this);
		registerExternalNode(fragment);
		return fragment;
	}
	
	public EntityNode newEntity(String name, String publicId, String systemId, String notation) {
		EntityNode entity = EntityNode.create(this, name, publicId, systemId, notation);
		registerExternalNode(entity);
		return entity;
	}

	public ElementImpl createElementLocal(String name) throws DOMException {
		checkTagName(name, isXml10());
		return newElement(null, name, true, false);
	}

	public ElementImpl createElementNodeNS(String namespaceURI, String qualifiedName) throws DOMException {
		// An empty namespace URI becomes null before validation. For example, createElementNS("",
		// "a") makes the same element as createElementNS(null, "a").
		if (namespaceURI != null && namespaceURI.length() == 0) {
			namespaceURI = null;
		}
		checkQualifiedName(qualifiedName, isXml10());
		checkNamespace(namespaceURI, qualifiedName);
		return newElement(namespaceURI, qualifiedName, true, true);
	}

	public EntityReferenceImpl newEntityRef(String name) throws DOMException {
		return newEntityRefWithContent(name, true);
	}

	public EntityReferenceImpl newEntityRefWithContent(String name, boolean createContent) throws DOMException {
		checkTagName(name, isXml10());
		EntityReferenceImpl entref = EntityReferenceImpl.createEntityReference(this, name);
		registerExternalNode(entref);
		// When content is wanted, it is expanded from the doctype's entity nodes if a doctype
		// exists. The reference is marked content-filled even without a doctype, so a reference to
		// an undeclared entity stays empty. importNodeRecursive relies on this.
		if (createContent) {
			// Expand the entityref.
			if (getDoctypeNode() != null) {
				entref.expandEntities(getDoctypeNode().getEntityNodes());
			}
			entref.setContentFilled(true);
		}
		return entref;
	}

	public ProcessingInstructionNode newProcessingInstruction(String target, String data)
			throws DOMException {
		checkTagName(target, isXml10());
		ProcessingInstructionNode pi = ProcessingInstructionNode.create(this, target, data);
		registerExternalNode(pi);
		return pi;
	}

	public TextNode newTextNode(String data) {
		TextNode text = TextNode.createText(this, data);
		registerExternalNode(text);
		return text;
	}

	public TextNode newTextNodeChars(char[] data, int len) {
		TextNode text = TextNode.createTextFromChars(this, data, len);
		registerExternalNode(text);
		return text;
	}

	public DocumentTypeImpl findDoctype() {
		// The doctype is the first child of doctype type; getRootElement likewise takes the first
		// element child.
		return (DocumentTypeImpl) getFirstChildByType(Node.DOCUMENT_TYPE_NODE);
	}

	/** call findDoctype()... */
	public DocumentTypeImpl getDoctypeNode() {
		return findDoctype();
	}

	public ElementImpl getRootElement() {
		return (ElementImpl) getFirstChildByType(Node.ELEMENT_NODE);
	}

	public Element getElementById(String elementId) {
		// When the document has an ID attribute index, the answer comes only from that index: the
		// first node for the key, or null. Only when there is no index list or no ID index is the
		// tree scanned by writeText.
		NodeIndexList indexList = getIndexList();
		if (indexList != null) {
			MinetraIndexIf index = indexList.getIdAttributeIndex();
			if (index != null) {
				MinetraNodeIteratorIf iter = index.getNodesByKey(elementId);
				if (iter == null || !iter.hasNext()) {
				    return null;
				}
				return (Element) iter.next();
			}
		}
		return writeText(elementId); //search without index
	}

	/**
	 * Get the list of elements in this document with a certain name.
	 *
	 * @param tagname The name of the tag to match on.
	 * @return The list of elements matching <var>tagname</var>.
	 */
	public NodeList getElementsByTagName(String tagname) {
		return new NodeListAdapter(new TagNameWalker(this, tagname, "*", true));
	}

	/**
	 * Get the list of elements in this document with a certain name.
	 * Do namespace specific.
	 * 
	 * @param namespaceURI The namespace URI to match on.
	 * @param localName The local part of the tag to match on.
	 * @return The list of elements matching <var>namespaceURI</var>, <var>localName</var>.
	 */
	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		return new NodeListAdapter(getElementsByTagNameWalkerNS(namespaceURI, localName));
	}

	public ExtendedDOMImplementation getDomImplementation() {
		// A document outside any library falls back to the session's temporary DOMImplementation.
		// getCatalog and every schema lookup depend on this choice.
		LibraryImpl library = getLibraryNode();
		if (library == null) {
		    return (ExtendedDOMImplementation) getSession().getTemporaryDOMImplementation();
		} else {
		    return library;
		}
	}

	public MinetraCatalog getCatalog() {
		return getDomImplementation().getCatalog();
	}

	public DomNode importChild(DomNode importedNode) {
		// Always a deep clone into this document, done by the node itself.
		return importedNode.cloneWithDocument(true, this);
	}

	/* copies attributes from source to target. If copyDefaultAttributes
         * is false, only the attributes that are really specified are copied
         */
	private void copyAttributes(ElementImpl target, Element source, boolean copyDefaultAttributes) {
		// With copyDefaultAttributes false (importNode), defaulted attributes, whose specified
		// flag is false, are skipped. Attributes that are copied go through importAttribute and
		// arrive as plain specified attributes without their type. With true (the schema copies in
		// resolveActiveDocument and setInternalAS), AttrImpl attributes keep type and flags
		// through copyInto. Attributes from another DOM still go through importAttribute.
		if (source.hasAttributes()) {
			NamedNodeMap attributes = source.getAttributes();
			if (attributes != null) {
				for (int i = 0; i < attributes.getLength(); i++) {
					Attr attribute = (Attr) attributes.item(i);
					if (copyDefaultAttributes || attribute.getSpecified()) {
						// A copy (with defaults) keeps the attribute's type and specified flag.
						AttrImpl newAttr = copyDefaultAttributes && attribute instanceof AttrImpl
								? (AttrImpl) ((AttrImpl) attribute).copyInto(this) : importAttribute(attribute);
						// An attribute with a local name is set in namespace mode. This matches
						// importAttribute's choice between newAttribute and newAttributeNS.
						if (newAttr.hasLocalName()) {
							target.setAttributeNodeNS(newAttr);
						} else {
							target.setAttributeNode(newAttr);
						}
					}
				}
			}
		}
	}

	private AttrImpl importAttribute(Node importedAttr) {
		AttrImpl attribute;
		// A DOM Level 1 attribute, whose local name is null, is recreated without namespaces.
		// Otherwise the node name is used as the qualified name, so the prefix is kept. Either way
		// the name is checked against this document's XML version, and the value is set only after
		// creation.
		if (importedAttr.getLocalName() == null) {
			attribute = newAttribute(importedAttr.getNodeName());
		} else {
			attribute = newAttributeNS(importedAttr.getNamespaceURI(), importedAttr.getNodeName());
		}
		attribute.setValue(importedAttr.getNodeValue());
		return attribute;
	}


	public DomNode importNodeRecursive(Node importedNode, boolean deep, boolean copyDefaultAttributes) {
		short nodeType = importedNode.getNodeType();
		DomNode result;
		// Each supported kind is rebuilt through this document's own factories, so the new node is
		// owned by this document and its name is checked.
		switch(nodeType) {
		case Node.ATTRIBUTE_NODE:
			result = importAttribute(importedNode);
			break;
		case Node.COMMENT_NODE:
			result = createCommentNode(importedNode.getNodeValue());
			break;
		case Node.CDATA_SECTION_NODE:
			result = newCDataSection(importedNode.getNodeValue());
			break;
		case Node.ENTITY_NODE:
			result = newEntity(importedNode.getNodeName(), ((Entity) importedNode).getPublicId(),
					   ((Entity) importedNode).getSystemId(),
					   ((Entity) importedNode).getNotationName());
			break;
		case Node.ENTITY_REFERENCE_NODE:
			result = newEntityRef(importedNode.getNodeName());
			break;
		case Node.DOCUMENT_FRAGMENT_NODE:
			result = newFragment();
			break;
		case Node.DOCUMENT_TYPE_NODE:
		case Node.DOCUMENT_NODE:
			// Documents and doctypes cannot be imported. Doctypes enter a document only through
			// insertDoctype and linkDoctype.
			throw new MinetraDomException(DOMException.NOT_SUPPORTED_ERR,
						    "importing document nodes or document type nodes is not allowed, see Dom spec");
		case Node.ELEMENT_NODE:
			ElementImpl element;
			if (importedNode.getLocalName() == null) {
				// An element without a local name is rebuilt with createElementLocal, which asks
				// for default attributes to be checked. A namespaced one goes through
				// createElementNodeNS, which checks the prefix against the namespace.
				element = createElementLocal(importedNode.getNodeName());
			} else {
				element = createElementNodeNS(importedNode.getNamespaceURI(), importedNode.getNodeName());
			}
			copyAttributes(element, (Element) importedNode, copyDefaultAttributes);
			result = element;
			break;
		case Node.NOTATION_NODE:
			result = NotationNode.create(this, ((Notation) importedNode).getNodeName(),
						     ((Notation) importedNode).getPublicId(),
						     ((Notation) importedNode).getSystemId());
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			result = newProcessingInstruction(((ProcessingInstruction) importedNode).getTarget(),
							  ((ProcessingInstruction) importedNode).getData());
			break;
		case Node.TEXT_NODE:
			result = newTextNode(importedNode.getNodeValue());
			break;
		default:
			// Any node type not handled above ends the import with SYNTAX_ERR.
			throw new MinetraDomException(DOMException.SYNTAX_ERR,
						    "node type unknown during importNode");
		}
		// Attribute values are already copied by importAttribute, and entity references get their
		// content from expansion in newEntityRef. A copy (which alone copies default attributes)
		// of a reference that expansion left empty, as one to an entity that this document does not
		// declare, takes the source's children, as a deep cloneNode does; importNode copies the
		// reference alone.
		if(nodeType != Node.ATTRIBUTE_NODE && deep && (nodeType != Node.ENTITY_REFERENCE_NODE
				|| copyDefaultAttributes && !result.hasChildNodes())) {
			// deep import, go into all children
			for (Node child = importedNode.getFirstChild(); child != null; child = child.getNextSibling()) {
				// Children are imported recursively with the same flags and appended in source
				// order. For example, a deep importNode of an entity reference never copies its
				// children. A deep copy with copyDefaultAttributes true copies them only when
				// expansion left the new reference childless.
				DomNode importedChild = importNodeRecursive(child, deep, copyDefaultAttributes);
				result.addChild(importedChild, false);
			}
		}
		return result;
	}

        public DomNode importNodeDeep(Node importedNode, boolean deep) {
	    // importNode never copies default attributes. Afterwards a source that is a DomNode is
	    // notified with state 2 and the new node.
	    DomNode result = importNodeRecursive(importedNode, deep, false);
	    if (importedNode instanceof DomNode) {
		((DomNode)importedNode).notifyState((short) 2, result);
	    }
	    return result;
	}

	public MinetraDocument applyUpdates(UpdateQuery xupdatequery) {
		Assert.paramNotNull(xupdatequery, "xupdatequery");
		// Edit operations run with strict checking off. The finally block switches it back on even
		// when an operation throws. It always ends strict, not at whatever value it had before.
		setStrictChecking(false);
		try {
			Iterator i = xupdatequery.operationIterator();
			while (i.hasNext()) {
				SlotOperation editOperation = (SlotOperation) i.next();
				// Each operation from the query is applied to this document in iterator order.
				editOperation.toNode((Document) this);
			}
		} finally {
			setStrictChecking(true);
		}
		return this;
	}

	private void setStrictChecking(boolean strictErrorChecking) {
		// strictErrorCheckingOff holds the opposite of the argument. It is a transient in-memory
		// flag, separate from option bit 16 read by getStrictErrorChecking; isLenient reads only
		// this field.
		strictErrorCheckingOff = strictErrorChecking ? false : true;
	}

	public boolean isLenient() {
		return strictErrorCheckingOff;
	}

	/**
	 * Transient, so it is never persisted and starts false after loading.
	 */
	private transient boolean strictErrorCheckingOff = false;

	// XLink interface implementation
	private Iterator getLinksFrom(XLinkFilter finder) {
		// The filter collects matching nodes during one full document-order traversal. Each call
		// builds a new filter, so results are never shared between calls.
		traverseDocumentOrder(finder);
		return finder.getNodes().iterator();
	}

	public Iterator getLinks() {
		return getLinksFrom(new XLinkFilter());
	}

	public Iterator getLinksByRole(String role) {
		return getLinksFrom(new XLinkFilter("role", role));
	}

	public Iterator getLinksByTitle(String title) {
		return getLinksFrom(new XLinkFilter("title", title));
	}

	public Iterator getLinksBy(String key, String value) {
		return getLinksFrom(new XLinkFilter(key, value));
	}

	/** Get the DTD document associated with this document (if any). */
	public SchemaDocument getDoctypeDocument() {
		DocumentTypeImpl documentType = getDoctypeNode();
		if (documentType != null) {
			return documentType.getDtd();
		}
		return null;
	}

	private SchemaDocument getConfiguration() {
		// Only the first schema id is tried. If it does not resolve in the catalog, the DTD is
		// used without trying the later ids. For example, schema location "a b" with "a" missing
		// yields the DTD document.
		Collection<String> schemaIds = getSchemaIds();
		if (schemaIds.size() > 0) {
			String schemaId = schemaIds.iterator().next();
			SchemaDocument schemaDoc = findSchemaDocument(schemaId);
			if (schemaDoc != null) {
				return schemaDoc;
			}
		}
		return getDoctypeDocument();
	}

	private SchemaDocument findSchemaDocument(String schemaId) {
		return getCatalog().findDocumentByName(schemaId, true);
	}

	public ASModel getActiveASModel() {
		SchemaDocument as = getConfiguration();
		if (as != null) {
			return as.getASModel(false);
		}
		return null;
	}

	public void setActiveASModel(ASModel activeASModel) {
		SchemaDocument activeDocument = null;
		boolean activateAnInternalSubset = false;
		boolean dtdChange;
		
		// A null model clears the schema location and unbinds the DTD through linkDoctype(null).
		if (activeASModel == null) {
			activeDocument = null;
			setSchemaLocation((String) null);
			dtdChange = true;
		} else if (activeASModel instanceof ASModelImpl) {
			activateAnInternalSubset = ((ASModelImpl) activeASModel).isInternalSubsetOnly();
			if (activateAnInternalSubset || ((ASModelImpl) activeASModel).isInCatalogLibrary(this)) {
				// An XML Schema model only replaces the schema location with its hint and leaves
				// the DTD untouched. A DTD model goes on to resolveActiveDocument.
				if (activeASModel.representsXMLSchema()) {
					dtdChange = false;
					setSchemaLocation(activeASModel.getHint());
				} else {
					dtdChange = true;
					activeDocument = ((ASModelImpl) activeASModel)
							.getSchemaDocument();
				}
			} else {
				// A model that is neither internal-subset-only nor in the catalog library
				// reachable from this document is refused.
				throw new MinetraException(MinetraException.CATALOG_UNREACHABLE_FROM_DOCUMENT);
			}
		} else {
			throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
		}
		if (dtdChange) {
			SchemaDocument newActiveDocument = resolveActiveDocument(activeDocument, activateAnInternalSubset);
			// Resolution may return a different document: an external subset or a catalog copy. In
			// that case the model is re-pointed at it. With a null model both sides are null, so
			// initialize is never reached.
			if (newActiveDocument != activeDocument) {
				((ASModelImpl) activeASModel).initialize(newActiveDocument.getRootElement(),
									 newActiveDocument, false);
			}
		}
	}
	
	private SchemaDocument resolveActiveDocument(SchemaDocument activeDocument, boolean activateInternalSubset) {
		// a prenormalized document is replaced by its external subset, or copied
		// into the catalog when it is activated as an internal subset
		if (activeDocument != null) {
			// A prenormalized (internal) DTD is replaced by its external subset, or, when
			// activated as internal, copied deeply with its default attributes into a new catalog
			// document. A null result throws AS_ACTIVATE_INTERNAL_SUBSET. A non-internal DTD must
			// already have been added somewhere, meaning it has a parent link.
			if (activeDocument.isInternal()) {
				if (!activateInternalSubset) {
					activeDocument = activeDocument.getExternalSubset(); 
				} else {
					MinetraCatalog catalog = getCatalog();
					SchemaDocument copyOfActiveDocument = catalog.createDocument();
					copyOfActiveDocument.appendChild(copyOfActiveDocument.importNodeRecursive(activeDocument.getRootElement(), true, true));
					catalog.appendChild(copyOfActiveDocument);
					activeDocument = copyOfActiveDocument;
				}
				if (activeDocument == null) { throw new MinetraException(MinetraException.AS_ACTIVATE_INTERNAL_SUBSET); }
			} else {
				if (activeDocument.getParentLink() == null) { throw new MinetraException(MinetraException.AS_ACTIVATE_NOTYETADDED_MODEL); }
			}
		}
		return linkDoctype(activeDocument, true);
	}

	private SchemaDocument linkDoctype(SchemaDocument activeDocument, boolean externalSubset) {
		DocumentTypeImpl docType = findDoctype();
		// With no doctype and a DTD to bind, a doctype named after the root element's tag is
		// created and inserted before the root. This needs a root element. An existing doctype
		// gets the new subset, or null, with the externalSubset flag passed in.
		if (docType == null) {
			if (activeDocument != null) {
				LibraryImpl lib = getLibraryNode();
				docType = lib.createDocType(getRootElement().getTagName());
				insertDoctype(docType);
				docType.setDtdExternal(activeDocument);
			}
		} else {
			docType.setDtdSubset(activeDocument, externalSubset);
		}
		// Defaults and ID types are re-applied after every DTD change, including when the DTD is
		// removed.
		applyDtdDefaults();
		return activeDocument;
	}
	
	public ASModel getInternalAS() {
		SchemaDocument as = getDoctypeDocument();
		// Only an internal DTD document counts as the internal subset. Its model is fetched with
		// true, unlike the false used elsewhere.
		if (as != null && as.isInternal()) {
			return as.getASModel(true);
		}
		return null;
	}

	public void setInternalAS(ASModel as) throws DOMException {
		checkWritable();
		SchemaDocument activeDocument;
		if (as == null) {
			activeDocument = null;
		} else if (as instanceof ASModelImpl) {
			if (!as.representsXMLSchema()) {
				activeDocument = ((ASModelImpl) as).getSchemaDocument();
				
				// An internal DTD is replaced by its external subset unless the model is
				// internal-subset-only. Either way the result is copied deeply, with defaults,
				// into a new SchemaDocument made for this document, and that copy becomes the
				// internal subset.
				if (activeDocument.isInternal()) {
					if (!((ASModelImpl) as).isInternalSubsetOnly()) {
						activeDocument = activeDocument.getExternalSubset();
					}
				}
				SchemaDocument copyOfActiveDocument = SchemaDocument.createForDocument(this);
				copyOfActiveDocument.appendChild(copyOfActiveDocument.importNodeRecursive(activeDocument.getRootElement(), true, true));
				activeDocument = copyOfActiveDocument;

			} else {
				throw new ASException((short) 4002,
						      "You cannot set an XML Schema as the internal subset");
			}
		} else {
			throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
		}
		// The copy is linked as an internal subset (externalSubset false) before the model is
		// initialized against it with true.
		linkDoctype(activeDocument, false);
		if (as != null) {
			((ASModelImpl) as).initialize(activeDocument.getRootElement(), activeDocument, true);
		}
	}
	
	public void validate() {
		validateDocument();
	}

	public boolean validateDocument() {
		//always validates the entire document tree, so gets the validation here
		return validateTree(this);
	}

	/** Validates the tree below root against the document's DTD or XML Schema; errors go to the error handler. */
	private boolean validateTree(Node root) {
		// A new normalizer for each call, set up with the catalog and this session's DomConfig, so
		// validation sees the current error handler.
		DomNormalizer normalizer = new DomNormalizer();
		normalizer.initialize(getCatalog(), getDomConfigInternal());
		return normalizer.validate(root);
	}

	public ASObjectList getBoundASModels() {
		return new BoundASObjectList();
	}

	/**
	 * A live view: getLength and item call collectSchemas again on every call, so the list
	 * reflects the current bindings. An index out of range gives null.
	 */
	private class BoundASObjectList implements ASObjectList {
		/**
		 * Public so that setBoundASModels can copy the bindings of the document a list came from.
		 */
		public final MinetraDocument document = MinetraDocument.this;

		public int getLength() {
			return getSchemas(document).size();
		}

		public ASObject item(int index) {
			ArrayList<SchemaDocument> schemaDocs = getSchemas(document);
			if (index >= 0 && index < schemaDocs.size()) {
				return (ASObject) (schemaDocs.get(index)).getASModel(false);
			} else {
				return null;
			}
		}

		public MinetraDocument getDocument() {
			return document;
		}
	}

	public static ArrayList getSchemas(MinetraDocument document) {
		return document.collectSchemas();
	}

	private ArrayList<SchemaDocument> collectSchemas() {
		// The DTD comes first, as its external subset when it is internal, and is skipped if
		// absent. It is followed by each schema id that resolves, in schema-location order. For
		// example, a DTD with schema location "a b", where b does not resolve, gives [dtd, a].
		ArrayList<SchemaDocument> result = new ArrayList<SchemaDocument>();
		SchemaDocument dtd = getDoctypeDocument();
		if (dtd != null) {
			if (dtd.isInternal()) {
				dtd = dtd.getExternalSubset();
			}
			if (dtd != null) result.add(dtd);
		}
		Collection<String> schemaIds = getSchemaIds();
		Iterator i = schemaIds.iterator();
		while (i.hasNext()) {
			String schemaId = (String) i.next();
			SchemaDocument schemaDoc = findSchemaDocument(schemaId);
			if (schemaDoc != null) {
				result.add(schemaDoc);
			}
		}
		return result;
	}

	public void setBoundASModels(ASObjectList boundASModels) {
		if (boundASModels == null) {
			setActiveASModel(null);
		} else if (boundASModels instanceof BoundASObjectList) {
			// The first call clears both the DTD and the schema location. The source's DTD model
			// is then bound, and the source's schema location is written last so nothing
			// overwrites it.
			setActiveASModel(null);
			MinetraDocument sourceDoc = ((BoundASObjectList) boundASModels).getDocument();
			SchemaDocument dtd = sourceDoc.getDoctypeDocument();
			// A prenormalized DTD is bound through its external subset, as in collectSchemas.
			if (dtd != null && dtd.isInternal()) {
				dtd = dtd.getExternalSubset();
			}
			if (dtd != null) {
				setActiveASModel(dtd.getASModel(false));
			}
			setSchemaLocation(sourceDoc.getSchemaLocation());
		} else {
			throw new MinetraException(MinetraException.INVALID_PARAMETER,
					"setBoundASModels can only be called with an X-Hive/DB specific ASObjectList");
		}
	}

	public void addAS(ASModel as) {
		if (as != null) {
			// Only XML Schema models reachable from this document's catalog library may be added.
			if (!as.representsXMLSchema()) {
				throw new ASException((short) 4002, "You may only add XML Schema's here");
			}
			if (!((ASModelImpl) as).isInCatalogLibrary(this)) {
				throw new MinetraException(MinetraException.CATALOG_UNREACHABLE_FROM_DOCUMENT);
			}
			String modelSchemaSchemaId = as.getHint();
			String currentSchemaId = getSchemaLocation();
			if (currentSchemaId == null) {
				currentSchemaId = "";
			}
			// The hint is compared with each entry that SchemaLocations.lastSegments returns for
			// the current location. A match means the schema is already bound and nothing changes.
			if (!currentSchemaId.equals("")) {
				String[] ids = SchemaLocations.lastSegments(currentSchemaId);
				for (int i = 0; i < ids.length; i++) {
					if (modelSchemaSchemaId.equals(ids[i])) {
						return; // id is already in current
					}
				}
			}
			// Appended after a space and trimmed. For example, current "x" and hint "y" give "x
			// y", while an empty current location gives " y", trimmed to "y".
			String newId = currentSchemaId + ' '
					+ modelSchemaSchemaId;
			setSchemaLocation(newId.trim());
		}
	}

	public void removeAS(ASModel as) {
		// Every failure is collected into errorMessage and thrown once at the end as
		// INVALID_PARAMETER. A null model also fails the instanceof test.
		String errorMessage = null;
		if (!(as instanceof ASModelImpl)) {
			errorMessage = "You must specify an X-Hive/DB ASModel here";
		} else if (as.representsXMLSchema()) {
			String idToRemove = as.getHint();
			if (idToRemove == null) {
				errorMessage = "The specified ASModel did not have an id, so cannot be removed";
			} else {
				String[] currentIds = SchemaLocations.lastSegments(getSchemaLocation());
				String newSchemaId = "";
				boolean found = false;
				for (int i = 0; i < currentIds.length; i++) {
					if (idToRemove.equals(currentIds[i])) {
						found = true;
					} else {
						// Keeps every id except the one being removed. For example, "a b c"
						// without b builds " a c", which trims to "a c". Removing the only id
						// leaves "", stored as null.
						newSchemaId = newSchemaId + ' '
								 + currentIds[i];
					}
				}
				newSchemaId = newSchemaId.trim();
				if (newSchemaId.equals("")) {
					newSchemaId = null;
				}
				if (found) {
					setSchemaLocation(newSchemaId);
				} else {
					errorMessage = "The XML Schema specified is not currently linked to the document";
				}
			}
		} else if (as.getUsage() == 1) {
			// Usage 1 is treated as an internal subset. It is removed only if it equals the model
			// getInternalAS returns.
			if (as.equals(getInternalAS())) {
				setInternalAS(null);
			} else {
				errorMessage = "The internal subset specified is not currently linked to the document";
			}
		} else {
			String publicId = as.getHint();
			if ((getDoctypeNode() != null)
					&& (publicId != null)
					&& publicId.equals(getDoctypeNode().getPublicId())) {
				// setActiveASModel(null) also clears the schema location. The location is saved
				// and put back so the XML Schemas stay bound while only the external DTD is
				// dropped.
				String oldSchemaId = getSchemaLocation();
				setActiveASModel(null);
				setSchemaLocation(oldSchemaId);
			} else {
				errorMessage = "The external subset specified is not currently linked to the document";
			}
		}
		if (errorMessage != null) {
			throw new MinetraException(MinetraException.INVALID_PARAMETER, errorMessage);
		}
	}


	/** Applies the default and ID attributes declared in the DTD to every element of the document. */
	private void applyDtdDefaults() {
		// Memoized by tag name: the declarations with a default value and the names of the ID-type
		// (code 1) attributes are looked up once per distinct tag. For example, 100 <item>
		// elements read the DTD cache for item only once.
		HashMap<String, ArrayList<String>> idAttributes = new HashMap<String, ArrayList<String>>();
		HashMap<String, ArrayList<AttributeDecl>> defaultAttributes = new HashMap<String, ArrayList<AttributeDecl>>();

		SchemaDocument dtd = getDoctypeDocument();
		DtdElementCache cache = null;

		if (dtd != null) {
			cache = dtd.getDtdCache();
		}

		NodeIterator elementIterator = MinetraDriverFactory.getDriver().getDocumentTraversal()
				.createNodeIterator(getRootElement(), NodeFilter.SHOW_ELEMENT, null, true);
		ElementImpl elt = (ElementImpl) elementIterator.nextNode();
		while (elt != null) {
			String eltName = elt.getTagName();
			ArrayList defaultAttributesList;
			ArrayList idAttributesList;
			// does the cache contain info about this element?
			if (idAttributes.containsKey(eltName)) {
				// reuse information
				defaultAttributesList = (ArrayList) defaultAttributes.get(eltName);
				idAttributesList = (ArrayList) idAttributes.get(eltName);
			} else {
				// build a new list
				defaultAttributesList = new ArrayList(5);
				idAttributesList = new ArrayList(1);
				if (cache != null) {
					Iterator attrs = cache.getAttributeIterator(eltName);
					while (attrs.hasNext()) {
						AttributeDecl attrCache = (AttributeDecl) attrs.next();
						if (attrCache.getDefaultValue() != null) {
							defaultAttributesList.add(attrCache);
						}
						if (attrCache.getType() == 1) {
							idAttributesList.add(attrCache.getAttrName());
						}
					}
				}
				defaultAttributes.put(eltName, defaultAttributesList);
				idAttributes.put(eltName, idAttributesList);
			}

			// Every element is marked defaults-applied, even when there is no DTD cache. Defaults
			// and ID types are applied only when a cache exists.
			elt.setDefaultsApplied(true);
			if (cache != null) {
				elt.applyDefaultAttributes(defaultAttributesList.iterator());
				elt.applyIdAttributes(idAttributesList.iterator());
			}

			elt = (ElementImpl) elementIterator.nextNode();
		}
	}

	/**
	 * Null means not built yet. Both vectors are built together by buildIdCache, and in this class
	 * only resetIdCache clears them, so they can go stale after edits.
	 */
	private transient Vector<String> idValues = null;
	private transient Vector<String> duplicateIdValues = null;

	/** Get a Collection of the ID's in the document.
	 * @return a list containing the ID values in the document
	 */
	public Vector getIdValues() {
		if (idValues == null) {
			buildIdCache();
		}
		return idValues;
	}

	/** Get a Collection of the duplicate ID's in the document.
	 *
	 * @return a list containing the duplicate ID's in the document
	 * @see #getIdValues
	 */
	public Vector getDuplicateIds() {
		if (duplicateIdValues == null) {
			buildIdCache();
		}

		return duplicateIdValues;
	}

	/** Reset the id and duplicate id caches.
	 * The id caches are generated on demand when you call
	 * {@link #getIdValues} and/or {@link #getDuplicateIds}.
	 */
	public void resetIdCache() {
		idValues = null;
		duplicateIdValues = null;
	}

	private synchronized void buildIdCache() {
		// Both vectors are replaced before the scan. Without a DTD they stay empty and the getters
		// return empty lists.
		idValues = new Vector<String>();
		duplicateIdValues = new Vector<String>();

		SchemaDocument asDoc = getDoctypeDocument();

		if (asDoc != null) {
			ASModel as = asDoc.getASModel(false);
			// Maps each element tag name to the names of its ID attributes, as given by the DTD
			// model with true.
			Hashtable attStructure = ((ASModelImpl) as).getIdAttributes(true);

			NodeIterator elementIterator = MinetraDriverFactory.getDriver().getDocumentTraversal()
					.createNodeIterator(getRootElement(), NodeFilter.SHOW_ELEMENT, null, true);
			Element elt = (Element) elementIterator.nextNode();
			while (elt != null) {
				collectIds(elt, attStructure);
				elt = (Element) elementIterator.nextNode();
			}
		}
	}

private void collectIds(Element elt, Hashtable<String, Vector<String>> attStructure) {
	// Elements whose tag has no ID attributes are skipped. The first occurrence of a value goes to
	// idValues and each later one to the duplicates. For example, id "x" three times gives
	// idValues [x] and duplicates [x, x]. The linear contains makes the scan quadratic in the
	// number of ids.
	Vector<String> idAttributesVector = attStructure.get(elt.getTagName());
	if (idAttributesVector == null) {
	    return;
	}
	Enumeration idAttributes = idAttributesVector.elements();
	while (idAttributes.hasMoreElements()) {
	    String idAttributeName = (String) idAttributes.nextElement();
	    if (elt.hasAttribute(idAttributeName)) {
		String id = elt.getAttribute(idAttributeName);
		if (!idValues.contains(id)) {
		    idValues.addElement(id);
		} else {
		    duplicateIdValues.addElement(id);
		}
	    }
	}
    }

	public boolean hasIdRef(String id) {
		SchemaDocument as = getDoctypeDocument();

		if (as != null) {
			ASModel asModel = as.getASModel(false);
			// The attribute table here comes from the DTD model with false, not the true used for
			// building the ID cache.
			Hashtable attStructure = ((ASModelImpl) asModel).getIdAttributes(false);

			NodeIterator elementIterator = MinetraDriverFactory.getDriver().getDocumentTraversal()
					.createNodeIterator(getRootElement(), NodeFilter.SHOW_ELEMENT, null, true);
			Element elt = (Element) elementIterator.nextNode();
			while (elt != null) {
				if (containsIdRef(elt, attStructure, id)) {
					return true;
				}
				elt = (Element) elementIterator.nextNode();
			}
		}
		return false;
	}

	private boolean containsIdRef(Element elt, Hashtable<String, Vector<String>> attStructure, String id) {
		Vector<String> idAttributes = attStructure.get(elt.getTagName());
		if (idAttributes != null) {
			Enumeration idrefAttributes = idAttributes.elements();
			while (idrefAttributes.hasMoreElements()) {
				String idrefAttributeName = (String) idrefAttributes.nextElement();
				if (elt.hasAttribute(idrefAttributeName)) {
					// Values are split on whitespace, so lists of references are searched token by
					// token. For example, refs="a b c" matches id "b". The scan stops at the first
					// match, and there is no match without a DTD.
					StringTokenizer idrefs = new StringTokenizer(elt.getAttribute(idrefAttributeName));
					while (idrefs.hasMoreTokens()) {
						String idref = idrefs.nextToken();
						if (id.equals(idref)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}


	// attribute type 1 marks an ID attribute
	public Attr createIDAttribute(String name) throws DOMException {
		// The type code is set after creation, so the attribute still passes the normal name
		// checks.
		Attr attr = newAttribute(name);
		((AttrImpl) attr).setAttributeType(1);
		return attr;
	}

	public Attr createIDAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
		Attr attr = newAttributeNS(namespaceURI, qualifiedName);
		((AttrImpl) attr).setAttributeType(1);
		return attr;
	}
	
	public void removeAllChildren() {
		// Removing the first child moves the first-child link on, so the loop ends once the link
		// is null.
		while (getFirstChildLink() != null) {
			removeChild(getFirstChildLink());
		}
	}
	
	public void setErrorHandler(DOMErrorHandler errorHandler) {
		// The handler is a parameter of the session's DomConfig. It is therefore per session and
		// lost when onLockDowngrade clears the map.
		getDomConfigInternal().setParameter("error-handler", errorHandler);
	}

	public DOMErrorHandler getErrorHandler() {
		return (DOMErrorHandler) getDomConfigInternal().getParameter("error-handler");
	}

	private boolean needsPreNormalize() {
		return false;
	}

	private void preNormalize() {
	}

	public void normalizeDocument() {
		if (needsPreNormalize()) {
			preNormalize();
		}
		// A fresh normalizer for each call, set up with the catalog and this session's
		// configuration.
		DomNormalizer domNormalizer = new DomNormalizer();
		MinetraCatalog catalog = getCatalog();
		domNormalizer.initialize(catalog, getDomConfigInternal());
		domNormalizer.normalize(this);
	}


	public DomConfig getDomConfigInternal() {
		AbstractSession session = getSession();
		// Both the session map and this document's entry are created lazily, so even a getter call
		// leaves a config behind until delete or a lock downgrade removes it.
		HashMap<MinetraDocument, DomConfig> configurationMap = configurations.getValue(session);
		if (configurationMap == null) {
			configurationMap = new HashMap<MinetraDocument,DomConfig>();
			configurations.setValue(session, configurationMap);
		}
		DomConfig configuration = configurationMap.get(this);
		if (configuration == null) {
			configuration = new DomConfig(this);
			configurationMap.put(this, configuration);
		}
		return configuration;
	}
	
	public DOMConfiguration getConfig() {
		return getDomConfigInternal();
	}
	
	public String getSchemaLocation() {
		// The schema location lives in the record's text field, which cloneIntoLibrary copies with
		// setText.
		return getText();
	}

	
	public void setSchemaLocation(String schemaLocation) {
		// Changing an existing location drops the XML Schema grammars cached for this document.
		// Setting one when there was none makes sure "schema-type" is the XML Schema namespace.
		// For example, null to "a.xsd" sets schema-type, and "a.xsd" to "b.xsd" removes the cached
		// grammars.
		String curSL = getText();
		if (curSL != null) {
			if (!curSL.equals(schemaLocation)) {
				getResolver().removeGrammarsFor(XMLConstants.W3C_XML_SCHEMA_NS_URI, this);
			}
		} else {
			DomConfig config = getDomConfigInternal();
			if (!XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(config.getParameter("schema-type"))) {
				DomConfig typeConfig = getDomConfigInternal();
				typeConfig.setParameter("schema-type", XMLConstants.W3C_XML_SCHEMA_NS_URI);
			}
		}
		setText(schemaLocation);
	}
	
	public Collection<String> getSchemaIds() {
		return SchemaLocations.collectSchemaIds(this);
	}
		
	public SchemaGrammarPool getResolver() {
		// Outside a library a new empty pool is returned on every call, so nothing removed from it
		// persists.
		if (getLibraryNode() == null) {
			return new SchemaGrammarPool();
		}
		return getLibraryNode().getGrammarPoolCache();
	}
	
	public Node adoptNode(Node input) {
		// A writable check comes first for the implementation's own nodes.
		if(input instanceof DomNode) {
			((DomNode) input).checkWritable();
		}
		switch(input.getNodeType())
		{
		case Node.DOCUMENT_NODE:
		case Node.DOCUMENT_TYPE_NODE:
			// it is not allowed to adopt these
			throw new MinetraDomException(DOMException.NOT_SUPPORTED_ERR, "Cannot adopt doc or doctype nodes");
		default:
			// Only nodes already owned by this document are accepted. They are detached from their
			// owner element or parent and notified with state 5. A node from any other document
			// gives null rather than an exception.
			if(equals(input.getOwnerDocument())) {
				// already owned by this document: detach it from its owner element or parent
				if(input.getNodeType() == Node.ATTRIBUTE_NODE) {
					Attr attr = (Attr) input;
					Element owner = attr.getOwnerElement();
					if(owner != null) {
						owner.removeAttributeNode(attr);
					}
				} else {
					Node parent = input.getParentNode();
					if(parent != null) {
						parent.removeChild(input);
					}
				}
				((DomNode) input).notifyState((short) 5, null);
				return input;
			} else {
				return null;
			}
		}
	}
	
	public String getXmlVersion() {
		// The XML 1.0 flag: set means "1.0", clear means "1.1". Name
		// checks pass the same flag.
		return isXml10() ? "1.0" : "1.1";
	}
	
	public void setXmlVersion(String xmlVersion) {
		// Only the exact strings "1.0" and "1.1" are accepted. Anything else, including null,
		// throws NOT_SUPPORTED_ERR.
		if("1.0".equals(xmlVersion)) {
			setXml10(true);
		} else if ("1.1".equals(xmlVersion)) {
			setXml10(false);
		} else {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "XML Version " + xmlVersion + " not supported");
		}
	}
	
	private boolean hasTemporaryFlag() {
		return BitFlags.hasFlags(getOptions(), 8);
	}
		
	public void registerExternalNode(DomNode node) {
		/* Temporary documents do not register their nodes, except doctype nodes. */
		if (hasTemporaryFlag() && node.getNodeType() != DOCUMENT_TYPE_NODE) return;
		// Attributes are registered in category 0 and every other node type in category 1.
		ExternalNodeRegistry.register(node, node.getNodeType() == ATTRIBUTE_NODE ? 0 : 1);
	}

  /**
   * The category rule (0 for attributes, 1 otherwise) must match registerExternalNode.
   */
  public void unregisterExternalNode(DomNode node) {
	  ExternalNodeRegistry.unregister(node, node.getNodeType() == ATTRIBUTE_NODE ? 0 : 1);
  }
    
    public void markConfigChanged() {
    	getDomConfigInternal().setChanged(true);
    }

	public boolean getStrictErrorChecking() {
		// Bit 16 set means lenient, so the getter inverts it. For example, options 16 give false
		// and options 0 give true.
		return !BitFlags.hasFlags(getOptions(), 16);
	}

	public void setStrictErrorChecking(boolean flag) {
    	int options = getOptions();
    	if (flag) {
			options = BitFlags.removeFlags(options, 16);
		} else {
			options = BitFlags.addFlags(options, 16);
		}
		// The updated options are written back with setIntValue, the same setter cloneIntoLibrary
		// uses to copy options.
		setIntValue(options);
	}

	public String asString() {
		// Text content only, with no separators and no attribute values.
		return collectText(false, false);
	}
	
  public String collectText(boolean seperateWithSpaces, boolean lookInAttributes)
  {
      StringBuffer buf = new StringBuffer();
      appendStringValue(buf, seperateWithSpaces, lookInAttributes);
      return buf.toString();
  }
    
  public MinetraNode getOwnerLibrary2() {
	  return getLibraryNode();
  }
  
  public MinetraNode getRootFor(MinetraNode absoluteRoot) {
	  // Null when this document is the absolute root itself, otherwise its library.
	  return equals(absoluteRoot) ? null : getLibraryNode();
  }
	public Range getContentRange() throws XPathException {
		// Spans every child of the document, from offset 0 up to its child count.
		return new Range( new ContainerPoint(this,0), new ContainerPoint(this,getChildCount()));
	}

	public MinetraDocument cloneIntoLibrary(LibraryImpl targetLibrary) {
		// A deep copy is made through the target library. The copy's options (temporary bit 8
		// included), name, description, encodings, schema location text, string value and
		// authority are then set from this document.
		MinetraDocument doc = (MinetraDocument) targetLibrary.copyNode((Node) this, true);
		doc.setIntValue(getOptions());
		doc.setRawName(getRawName()); 
		doc.setDescription(getDescription());
		doc.setEncoding(getEncoding());
		doc.setStoredInputEncoding(getSourceName());
		doc.setText(getText());
		doc.setStringValue(getStringValue());
		copyAuthority(doc);
	    return doc;
	}
	public void serializeTo(BinaryWriter serializer) throws IOException 
	{
		// The name base goes first, then the superclass fields, and links last. deserializeFrom
		// reads in exactly this order, so the two must change together.
		serializer.writeNode(getNameBase());
		super.writeExtra(serializer);
		LinkRef.serialize(serializer, this);
	}

	/** The document's part of its record in a serialized stream (see MinetraDocumentRecord.serializeFields). */
	public void writeExtra(BinaryWriter serializer) throws IOException {
		// Delegates to serializeTo, which calls super.writeExtra rather than this method, so there
		// is no recursion.
		serializeTo(serializer);
	}

	public void readExtra(BinaryInput deserializer) throws IOException {
		deserializeFrom(deserializer);
	}

	public void deserializeFrom(BinaryInput deserializer) throws IOException 
	{
		// Clears bit 8, the bit create() treats as "temporary", before anything else, so a
		// deserialized document registers its nodes through registerExternalNode.
		setSizedIntValue(BitFlags.removeFlags(getOptions(), 8));
		LibraryImpl library = deserializer.peekLibrary();
		// The library is taken from the stream and linked before initNamebase, the same order
		// create uses.
		setLink(library);
		
		initNamebase(library, false);
		// The name base is read before the superclass fields, mirroring serializeTo.
		deserializer.readNamebase();
		super.readExtra(deserializer);
		 
		DocumentTypeImpl doctype = findDoctype(); // Try to get to the doctype node
		if(doctype != null) {
			// Attach the schema to the doctype.
			SchemaDocument schemadoc = doctype.getDtd();
			if(schemadoc != null) {
				// Reattaches the DTD document to the doctype it belongs to after loading.
				schemadoc.setLink(doctype);
			}
		}

		// The read-only flag is cleared before the indexes are reattached.
		setReadOnly(false);

		// Re-index the document if it is needed.
		NodeIndexList indexlist = getIndexList();
		if(indexlist!=null)
		{
			Iterator itr = indexlist.iterator();
			while(itr.hasNext()) {
				// Only IndexBase entries are reattached; other BaseIndex kinds are left as they
				// are.
				BaseIndex indexbase = (BaseIndex) itr.next();
				if(indexbase instanceof IndexBase)
					IndexFactory.attachIndex((IndexBase) indexbase, this);
			}
		}

		// Now, finally and at last re-read all the links.
		LinkRef.deserialize(deserializer, this);
	}

	public short getStorageType()
	{
		// getStorageType and getTypeCode report the same value.
		return 347;
	}
	
	public short getTypeCode()
	{
		return 347;
	}
	
    public String getInputEncoding() {
		return getStoredInputEncoding();
	}

	public void setInputEncoding(String encoding) {
		setStoredInputEncoding(encoding);
	}

    public boolean getXmlStandalone() {
		// Bit 32 of the options marks a standalone document. For example, options 48 mean
		// standalone and lenient.
		return BitFlags.hasFlags(getOptions(), 32);
	}

	public void setXmlStandalone(boolean xmlStandalone) {
		int options = getOptions();
		if (xmlStandalone) {
			options = BitFlags.addFlags(options, 32);
		} else {
			options = BitFlags.removeFlags(options, 32);
		}
		setIntValue(options);
	}

    public String getDocumentURI() {
		// Both document URI accessors always throw NOT_SUPPORTED_ERR.
		throw new MinetraDomException(DOMException.NOT_SUPPORTED_ERR, "DOM Level III currently not supported");
	}

	public void setDocumentURI(String documentURI) {
		throw new MinetraDomException(DOMException.NOT_SUPPORTED_ERR, "DOM Level III currently not supported");
	}

    public Node renameNode(Node n, String namespaceURI, String qualifiedName) {
		// Only AttrNode instances are renamed here; anything else throws. An empty namespace URI
		// becomes null before the name and namespace checks. Ownership by this document is checked
		// before the node is reinitialized and notified with state 4.
		if (n instanceof AttrNode) {
			if (namespaceURI != null && namespaceURI.length() == 0) {
				namespaceURI = null;
			}
			checkQualifiedName(qualifiedName, isXml10());
			checkNamespace(namespaceURI, qualifiedName);
			AttrNode node = (AttrNode) n;
			checkOwnership(node);
			node.initialize(this, namespaceURI, qualifiedName);
			node.notifyState((short) 4, null);
			return n;
		} else {
			throw new MinetraDomException(DOMException.NOT_SUPPORTED_ERR, "Only elements and attributes can be renamed");
		}
	}

	public Node renamePI(ProcessingInstructionNode n, String localName) {
		// The new target is checked against this document's XML version before it is set.
		checkTagName(localName, isXml10());
		n.setTarget(localName);
		return n;		
	}


	public AbstractLibraryNode withLibrary(LibraryImpl targetLibrary) {
		return cloneIntoLibrary(targetLibrary);
	}

	public AbstractLibraryNode cloneNodeImpl(boolean deep) {
		return copy(deep);
	}


	public DomNode copyToDocument(MinetraDocument document) {
		return cloneDocument(document);
	}


	public Node cloneNode(boolean deep) {
		// Routes through copy to cloneDocument, so it always throws NOT_SUPPORTED_ERR.
		return copy(deep);
	}


	public DomNode getFirstChild() {
		return getFirstChildNode();
	}


	public DomNode getParentNode() {
		return getParentInternal();
	}


	public DomNode copyNode(boolean deep) {
		return copy(deep);
	}


	public DOMConfiguration getDomConfig() {
		return getDomConfigInternal();
	}


	public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
		return newAttributeNS(namespaceURI, qualifiedName);
	}


	public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
		return createElementNodeNS(namespaceURI, qualifiedName);
	}


	public Node importNode(Node importedNode, boolean deep) throws DOMException {
		// Goes through importNodeDeep, so defaulted attributes are not copied and the source node
		// is notified afterwards.
		return importNodeDeep(importedNode, deep);
	}


	public EntityReference createEntityReference(String name) throws DOMException {
		return newEntityRef(name);
	}


	public Attr createAttribute(String name) throws DOMException {
		return newAttribute(name);
	}


	public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
		return newProcessingInstruction(target, data);
	}


	public CDATASection createCDATASection(String data) throws DOMException {
		return newCDataSection(data);
	}


	public Comment createComment(String data) {
		return createCommentNode(data);
	}


	public Text createTextNode(String data) {
		return newTextNode(data);
	}


	public DocumentFragment createDocumentFragment() {
		return newFragment();
	}


	public Element createElement(String tagName) throws DOMException {
		return createElementLocal(tagName);
	}


	public Element getDocumentElement() {
		return getRootElement();
	}


	public DOMImplementation getImplementation() {
		return getDomImplementation();
	}


	public DocumentType getDoctype() {
		return getDoctypeNode();
	}  

	/** Reads a node of this kind from a stream (see DomNode.newInstance). */
	public DomNode deserialize18(BinaryInput in) throws IOException {
		// Reads one record of this kind from the stream through readRecord.
		return readRecord(in);
	}
}
