/*
 * Represents a DOCTYPE node that is either detached, holding its name and ids in plain fields, or
 * stored in a page record that holds the name, the ids, the entity and notation slots and the
 * sibling links. A detached instance made by create becomes stored through bindToDocument, and
 * from then on the record-backed accessors apply. The DTD is either the internal subset linked
 * from the record or an external subset that the owner document's catalog finds by public id.
 * copyEntitiesAndNotations fills the record's child slots with that DTD's entities and its
 * attribute slots with its notations, and the ignorable flag marks the slots as already filled.
 */
package minetra;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraDocumentTypeIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraXQueryParam;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Document type node with two states: when getPage() is non-null, the name and ids are read
 * from storage; otherwise the node is detached and the three fields below hold them.
 */
public class DocumentTypeImpl extends DocumentTypeNode implements
		MinetraDocumentTypeIf {

	/**
	 * Read by getNodeName only while detached; once stored, the name comes from the record.
	 */
	private String docTypeName;

	/**
	 * Read by getPublicId only while detached; setPublicId also updates it in that state.
	 */
	private String publicId;

	/**
	 * Read by getSystemId only while detached; setSystemId also updates it in that state.
	 */
	private String systemId;

	/**
	 * Wraps the existing record at this page and slot, so the instance starts in the stored state.
	 */
	public DocumentTypeImpl(PageHandle page, int slot) {
		super(page, slot);
	}

	/**
	 * A null page is exactly what isStored() tests, so an instance built here starts detached with
	 * the given values.
	 */
	private DocumentTypeImpl(String name, String publicId, String systemId) {
		super(null, 0);
		this.docTypeName = name;
		this.publicId = publicId;
		this.systemId = systemId;
	}

	/**
	 * True when the doctype is stored in a record (it has a page). Most methods below assert this,
	 * so calling them on a detached instance fails only when assertions are enabled.
	 */
	private boolean isStored() {
		return (getPage()!=null);
	}
	

	/**
	 * Builds a stored doctype from the detached fields and takes over its link range, so
	 * afterwards isStored() is true and the stored accessors apply. The system id is passed
	 * before the public id, as in createForOwner.
	 */
	private void initFromDocument(MinetraDocument document) {			
		// Uses the same 2 and 6 arguments as createForOwner; the temporary dt object is only used
		// to reach its new page and slot.
		DocumentTypeImpl dt = createDocumentType(document, 2, 6,
				docTypeName, systemId, publicId);
		// Once attached, this instance points at the new record and getPage() is no longer null.
		attach(dt.getPage(),dt.getSlot());
	}

	/**
	 * A detached document type is a value object and uses identity.
	 */
	public int hashCode() {
		// Stored instances defer to the superclass, so two wrappers of the same record are
		// compared by the superclass rule rather than by identity.
		if (isStored())
			return super.hashCode();
		return System.identityHashCode(this);
	}

	/**
	 * A detached document type is a value object and uses identity.
	 */
	public boolean equals(Object object) {
		if (isStored())
			return super.equals(object);
		return object == this;
	}

	/**
	 * Only an owner whose node type is DOCUMENT_NODE gets a stored record right away; any other
	 * owner gets a detached instance that bindToDocument can store later.
	 */
	public static DocumentTypeImpl createForOwner(AbstractNodeDocument owner,
			String name, String publicId, String systemId) {
		if ( owner.getNodeType() == Node.DOCUMENT_NODE )
			return createDocumentType((MinetraDocument) owner, 2, 6,
					name, systemId, publicId);
		else
			return create(name,publicId,systemId);
	}
	
	public static DocumentTypeImpl create(String name, String publicId, String systemId) {
		return new DocumentTypeImpl(name, publicId, systemId);
	}
	
	
	/**
	 * For an external subset only the public id is recorded, after ensurePublicId gives the schema
	 * one, so later reads find it through the catalog in findExternalSubset; a null external
	 * subset clears both ids. For an internal subset the old one is deleted first and the new one
	 * is linked both ways.
	 */
	public void setDtdSubset(SchemaDocument dtdDoc, boolean asExternalSubset) {
		assert isStored();
		if (asExternalSubset) {
			if (dtdDoc == null) {
				super.setPublicId((String) null);
				super.setSystemId((String) null);
			} else {
				dtdDoc.ensurePublicId();
				super.setPublicId(dtdDoc.getPublicId());
			}
		} else {
			removeInternalSubset();
			if (dtdDoc != null) {
				setSubset(dtdDoc);
				dtdDoc.setDocType(this);
			}
		}
		// getDtd may now return a different schema, so the entity and notation slots are rebuilt
		// in every branch.
		copyEntitiesAndNotations();
	}

	public void setSubsetNode(SchemaDocument dtdDoc) {
		assert isStored();
		setDtdSubset(dtdDoc, false);
	}

	/**
	 * A null subset, or one whose isInternal() is false, is stored as external; otherwise it
	 * becomes the internal subset.
	 */
	public void setDtdExternal(SchemaDocument dtdDoc) {
		assert isStored();
		boolean asExternalSubset;
		if (dtdDoc == null)
			asExternalSubset = true;
		else
			asExternalSubset = !dtdDoc.isInternal();
		setDtdSubset(dtdDoc, asExternalSubset);
	}

	/**
	 * Gives null when the public id is null or the owner document has no catalog; otherwise the
	 * catalog entry for the public id.
	 */
	public SchemaDocument findExternalSubset() {
		assert isStored();
		String publicId = getPublicId();
		if (publicId != null) {
			MinetraCatalog catalog = getDtdCatalog();
			if (catalog != null)
				return (SchemaDocument) catalog.findEntry(publicId, true);
		}
		return null;
	}

	private MinetraCatalog getDtdCatalog() {
		assert isStored();
		MinetraDocument ownerDocument = getOwnerDocumentOrNull();
		return ownerDocument.getCatalog();
	}

	/**
	 * An internal subset takes precedence; the catalog is consulted only when none is linked.
	 */
	public SchemaDocument getDtd() {
		assert isStored();
		SchemaDocument internalSubset = getSubset();
		if (internalSubset != null)
			return internalSubset;
		return findExternalSubset();
	}
	
	/* ----------------------- DomNode interface ------------------------ */
	public String getName() {
		return getNodeName();
	}

	public short getNodeType() {
		return DOCUMENT_TYPE_NODE;
	}

	/**
	 * A detached node returns an empty list; a stored one rebuilds its slots first when the
	 * ignorable flag shows they are not filled.
	 */
	public NodeListSequence getEntityNodes() {
		if (!isStored())
			return new NodeListSequence(true, EmptyCollections.<Node>emptyList());
		if (!getIgnorableFlag())
			copyEntitiesAndNotations();
		// The list reads the record on each call, so getChild(i) and getEntityCount() reflect
		// later rebuilds of the slots.
		return new NodeListSequence(true,new AbstractList() {
			public Node itemAt(int i) {
				return getChild(i);
			}

			public int size() {
				return getEntityCount();
			}

			public Object get(int index) {
				return itemAt(index);
			}
			
		});
	}

	/**
	 * Same scheme as getEntityNodes, but notations live in the attribute slots and the size is the
	 * notation count.
	 */
	public NodeListSequence getNotationNodes() {
		if (!isStored())
			return new NodeListSequence(true, EmptyCollections.<Node>emptyList());
		if (!getIgnorableFlag())
			copyEntitiesAndNotations();
		return new NodeListSequence(true,new AbstractList() {
			public Node itemAt(int i) {
				return getAttribute(i);
			}

			public int size() {
				return getNotationCount();
			}
			public Object get(int index) {
				return itemAt(index);
			}
		});
	}

	public String getPublicId() {
		if (!isStored())
			return publicId;
		return super.getPublicId();
	}

	public void setPublicId(String id) {
		checkWritable();
		if (!isStored())
			publicId = id;
		super.setPublicId(id);		
	}

	/**
	 * A stored node's own system id wins; when none is recorded, the external subset's system id
	 * is returned, and copyEntitiesAndNotations writes that value back into the record.
	 */
	public String getSystemId() {
		String result;
		if (!isStored())
			result = systemId;
		else {
			String ownSystemId = super.getSystemId();
			if (ownSystemId != null)
				result = ownSystemId;
			else {
				SchemaDocument externalSubset = findExternalSubset();
				if (externalSubset != null)
					result = externalSubset.getSystemId();
				else
					result = null;
			}
		}
		return result;
	}

	public void setSystemId(String id) {
		checkWritable();
		if (!isStored())
			systemId = id;		
		super.setSystemId(id);		
	}

	/**
	 * Returns text only for an internal subset, by turning the schema into DTD syntax with
	 * toDtdString.
	 */
	public String getInternalSubset() {
		if (!isStored())
			return null;
		String result;
		SchemaDocument internalDtdDoc = getInternalDtd();
		if (internalDtdDoc != null)
			result = internalDtdDoc.toDtdString();
		else
			result = null;
		return result;
	}

	public SchemaDocument getInternalDtd() {
		if (!isStored())
			return null;
		SchemaDocument dtdDoc = getDtd();
		// Same isInternal() test that setDtdExternal uses to choose the internal form.
		if (dtdDoc == null || !dtdDoc.isInternal())
			return null;
		return dtdDoc;
	}
	
	/** A document type has no children: the first-child slot of its record holds its parent (setParent). */
	public DomNode getFirstChildNode() {
		return null;
	}

	public DomNode getPrevSiblingNode() {
		if (!isStored())
			return null;
		return getStoredPreviousSibling();
	}

	public DomNode getNextSiblingNode() {
		if (!isStored())
			return null;
		return getStoredNextSibling();
	}

	/**
	 * A stored node must already belong to document, which is checked only with assertions
	 * enabled; a detached one is turned into a record of that document.
	 */
	public void bindToDocument(MinetraDocument document) {
		if (isStored())
			assert getOwnerDoc().equals(document);
		else
			initFromDocument(document);
	}

	public MinetraDocument getOwnerDocumentOrNull() {
		if (!isStored())
			return null;
		return getOwnerDoc();
	}

	// DomNode's links: the parent is kept in the record's first-child slot

	public DomNode getParentLink() {
		return isStored() ? getStoredFirstChild() : null;
	}

	public void attachParent(DomNode parent) {
		setParent(parent);
	}

	public DomNode getNextLink() {
		return getNextSiblingNode();
	}

	public void attachNext(DomNode next) {
		setNextSiblingNode(next);
	}

	public DomNode getPreviousLink() {
		return getPrevSiblingNode();
	}

	public void attachPrevious(DomNode previous) {
		setPrevSibling(previous);
	}

	public void setParent(DomNode parent) {
		assert isStored();		
		setFirstChild(parent);
	}

	public void setNextSiblingNode(DomNode next) {
		assert isStored();		
		setNextSibling(next);
	}

	public void setPrevSibling(DomNode previous) {
		assert isStored();		
		setPreviousSibling(previous);
	}
	
	public void clearInternalSubset() {
		assert isStored();
		setSubset((SchemaDocument)null);
	}

	/**
	 * The link is cleared before the subset is deleted, so the record never points at a deleted
	 * schema.
	 */
	public void removeInternalSubset() {
		assert isStored();
		SchemaDocument internalSubsetDoc = getSubset();
		if (internalSubsetDoc != null) {
			setSubset((SchemaDocument)null);
			internalSubsetDoc.delete();
		}
	}

	/**
	 * Order matters: the internal subset, then the entity and notation slots, are released before
	 * the record itself is deleted.
	 */
	public void delete() {
		assert isStored();
		removeInternalSubset();
		clearChildren();
		clearAttributes();
		super.delete();
	}

	/**
	 * Rebuilds both slot sets from the current DTD after unregistering the old entries. With no
	 * DTD the slots stay empty but the flag stays set, so reads do not retry until the slots are
	 * cleared.
	 */
	private void copyEntitiesAndNotations() {
		assert isStored();
		MinetraDocument owner = getOwnerDocumentOrNull();
		// Stores the resolved system id, possibly taken from the external subset, in the record
		// itself.
		setSystemId(getSystemId());
		clearEntitiesAndNotations();
		// Set before the copy, so that entity and notation reads skip the copy until the slots are
		// cleared again: an entity reference in an entity's content reads them while it is copied.
		setIgnorableFlag(true);
		SchemaDocument dtdDoc = getDtd();
		if (dtdDoc != null) {
			ArrayList entities = new ArrayList();
			dtdDoc.appendEntities(entities, owner);
			setEntityCount(entities.size());
			// Capacity is grown before slots 0 to size-1 are written; e.g. three entities need
			// three child slots.
			ensureChildCapacity(entities.size());
			for(int i = 0; i<entities.size(); i++)
				setChild(i, (EntityNode)entities.get(i));
			ArrayList notations = new ArrayList();
			dtdDoc.appendNotations(notations, owner);
			setNotationCount(notations.size());
			ensureAttributeCapacity(notations.size());
			for(int i = 0; i <notations.size(); i++)
				setAttribute(i,(NotationNode) notations.get(i));
		}
	}

	/**
	 * Loops to getChildCount and getAttributeCount rather than the stored counts, so every
	 * occupied slot is unregistered; empty slots are skipped. Clearing the ignorable flag makes
	 * the next entity or notation read rebuild.
	 */
	private void clearEntitiesAndNotations() {
		assert isStored();
		int entityCount = getChildCount();
		for (int i = 0; i < entityCount; i++) {
			EntityNode entity = getChild(i);
			if (entity != null) {
				entity.unregister();
				setChild(i,(EntityNode)null);
			}
		}
		setEntityCount(0);
		int notationCount = getAttributeCount();
		for (int i = 0; i < notationCount; i++) {
			NotationNode notation = getAttribute(i);
			if (notation != null) {
				notation.unregister();
				setAttribute(i,(NotationNode)null);
			}
		}
		setNotationCount(0);
		setIgnorableFlag(false);
	}

	/**
	 * Copies the name and both ids into doc; an internal subset is deep-copied by importing its
	 * root element into a new SchemaDocument of doc, and only the ids of an external subset travel
	 * with the copy.
	 */
	public DocumentTypeImpl cloneToDocument(MinetraDocument doc) {
		DocumentTypeImpl copy = doc.createDocTypeWithIds(getName(), getPublicId(), getSystemId());
		SchemaDocument internalSubsetDoc = getInternalDtd();
		if (internalSubsetDoc != null) {
			SchemaDocument copyOfActiveDocument = SchemaDocument.createForDocument(doc);
			copyOfActiveDocument.appendChild(copyOfActiveDocument.importNodeRecursive(
					internalSubsetDoc.getRootElement(), true, true));
			copy.setDtdExternal(copyOfActiveDocument);
		}
		return copy;
	}

	public String getNodeName() {
		if (!isStored())
			return docTypeName;
		return super.getName();
	}

	public String getNodeValue() {
		return null;
	}

	/**
	 * Code 7 is the DOM NO_MODIFICATION_ALLOWED_ERR; a document type never takes children.
	 */
	public Node appendChild(Node newChild) {
		throw new MinetraDomException((short) 7,
				"Cannot append children to document type node");
	}

	public Node insertBefore(Node newChild, Node refChild) {
		throw new MinetraDomException((short) 7,
				"Cannot insert children into document type node");
	}

	public Node replaceChild(Node newChild, Node oldChild) {
		throw new MinetraDomException((short) 7,
				"Cannot replace children in document type node");
	}

	public boolean isNode() {
		return false;
	}

	public void onDetachedHook() {
		
	}

	/**
	 * Rewrites the system id as catalogFolderName + '/' + the external subset's file name, e.g.
	 * "dtds" and "a.dtd" give "dtds/a.dtd", and writes it only if it differs. Returns true only
	 * when an external subset with a file name was found.
	 */
	public boolean setNameValue(String catalogFolderName) {
		assert isStored();
		boolean result = false;
		SchemaDocument externalSubset = findExternalSubset();
		if (externalSubset != null) {
			String dtdFileSystemId = externalSubset.getSystemIdFileName();
			if (dtdFileSystemId != null) {
				dtdFileSystemId = catalogFolderName + '/' + dtdFileSystemId;
				if (!dtdFileSystemId.equals(getSystemId()))
					setSystemId(dtdFileSystemId);
				externalSubset.ensurePublicId();
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * A detached node was never registered with a document, so there is nothing to remove.
	 */
	public void unregister() {
		if (!isStored())
			return ;		
		MinetraDocument doc = getOwnerDocumentOrNull();
		doc.unregisterExternalNode(this);
	}

	/**
	 * Visits each entity slot from 0 to the entity count so that every entity moves off the old
	 * name table.
	 */
	public void updateEntityNameBase(NameTable oldNamebase) {
		int n = getEntityCount();
		for (int i = 0; i < n; i++ ) {
			EntityNode entity = getChild(i);
			entity.updateNameBase(oldNamebase);
		}		
	}

	
	public Iterator<? extends MinetraXQueryValueIf> executeXQuery(String query,
			MinetraXQueryParam[] params,
			MinetraDocumentIf creationDocument) {
		throw new MinetraException(MinetraException.XQUERY_UNSUPPORTED,"Cannot execute queries on DomDocumentTypes");
	}

	public DomNode copyToDocument(MinetraDocument doc) {
		return cloneToDocument(doc);
	}

	public DomNode getNextSibling() {
		return getNextSiblingNode();
	}

	public DomNode getPreviousSibling() {
		return getPrevSiblingNode();
	}

	public NamedNodeMap getNotations() {
		return getNotationNodes();
	}

	public NamedNodeMap getEntities() {
		return getEntityNodes();
	}


	/** Reads a node of this kind from a stream (see DomNode.newInstance). */
	public DomNode deserialize18(BinaryInput in) throws java.io.IOException {
		return deserializeNode(in);
	}
}
