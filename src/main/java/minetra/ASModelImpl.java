/*
 * Presents a schema document's top-level declaration elements (element, attribute, notation,
 * ext:entity and complexType) as DOM Abstract Schema objects. Reads go through
 * getSchemaDeclarations and the inner map's wrapDeclaration, which picks a wrapper class by tag
 * name. Writes build declaration elements, or import them from another document, and append them
 * to the document element. Location, hint and catalog id are read from and written to the top
 * schema document. That is the external subset when the DTD is internal and the model is not
 * limited to the internal subset. View and edit checks guard most operations, and XSModel
 * retrieval is the one path that works only for XML Schemas.
 */
package minetra;

import com.rc.retroweaver.runtime.Autobox;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xs.XSModel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASAttributeDecl;
import org.w3c.dom.as.ASContentModel;
import org.w3c.dom.as.ASDataType;
import org.w3c.dom.as.ASElementDecl;
import org.w3c.dom.as.ASEntityDecl;
import org.w3c.dom.as.ASException;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.ASNamedObjectMap;
import org.w3c.dom.as.ASNotationDecl;
import org.w3c.dom.as.ASObject;
import org.w3c.dom.as.ASObjectList;

/**
 * An ASModel view over a SchemaDocument. Viewing, editing and the declaration maps need
 * isDtd() to be true on that document. When it is false, the model represents an XML
 * Schema and those calls throw ASException 5000.
 */
public class ASModelImpl extends ASObjectNode implements ASModel {

	/**
	 * Passes 6 as the object type code to ASObjectNode together with the related node, owning
	 * document and subset flag.
	 */
	public ASModelImpl(Node relatedNode, MinetraDocument asDoc, boolean internalSubsetOnly) {
		super((short) 6, relatedNode, asDoc, internalSubsetOnly);
	}

	/**
	 * Sets the same three values the constructor passes, so an existing model can be pointed at
	 * another node and document without building a new one.
	 */
	public void initialize(Node relatedNode, MinetraDocument asDoc, boolean isInternalSubsetOnly) {
		setRelatedNode(relatedNode);
		setDocument(asDoc);
		internalSubsetOnly = isInternalSubsetOnly;
	}

	/**
	 * The name lives in the "name" attribute, so this returns whatever setObjectName last stored
	 * there.
	 */
	public String getObjectName() {
		return getAttributeValue("name");
	};

	public void setObjectName(String objectName) {
		setAttributeValue("name", objectName);
	}

	/**
	 * When isInternal() is true and the model is not limited to the internal subset, the
	 * external subset is used instead, and it may be null. Every caller of this method checks for
	 * null.
	 */
	private SchemaDocument getTopSchemaDocument() {
		SchemaDocument result = getDomSchemaDocument();
		// For example, an internal DTD read by a model with internalSubsetOnly false yields its
		// external subset, while the same DTD with internalSubsetOnly true yields itself.
		if (result.isInternal() && !internalSubsetOnly) {
			return result.getExternalSubset();
		} else {
			return result;
		}
	}

	/**
	 * Most accessors go through here, so a model attached to any other Document fails with
	 * MinetraException code 2 rather than a cast error.
	 */
	private SchemaDocument getDomSchemaDocument() {
		Document doc = getDocument();
		if (doc instanceof SchemaDocument)
			return (SchemaDocument) doc;
		else
			throw new MinetraException(MinetraException.INTERNAL_ERROR, "Related document is not a DomSchemaDocument");
	}

	/**
	 * Editing needs everything viewing needs, which means a DTD-backed document.
	 */
	private void checkEditable() {
		checkViewable();

		if (!getDomSchemaDocument().isDtd())
			throw new ASException((short) 5000,
					"We do not allow editing of XML Schema's as ASModels currently");
	}

	private void checkViewable() {
		if (!getDomSchemaDocument().isDtd())
			throw new ASException((short) 5000,
					"We do not allow viewing the contents of XML Schema's as ASModels currently");
	}

	/**
	 * Walks from the document's library up through getOwnerLibrary until null. It returns true if
	 * any library on that chain equals the library two getLibraryNode steps above this schema
	 * document. For example, a document in L3, owned by L2, owned by L1, matches a catalog library
	 * L1 on the third step.
	 */
	public boolean isInCatalogLibrary(MinetraDocument doc) {
		MinetraLibraryIf catalogLibrary = getDomSchemaDocument().getLibraryNode().getLibraryNode();
		MinetraLibraryIf documentAncestorLib = doc.getLibraryNode();
		while (documentAncestorLib != null) {
			if (documentAncestorLib.equals(catalogLibrary))
				return true;
			documentAncestorLib = documentAncestorLib.getOwnerLibrary();
		}
		return false;
	}

	public long getCatalogId() {
		SchemaDocument externalSubset = getTopSchemaDocument();
		// -1 marks a model with no top schema document, such as an internal DTD with no external
		// subset when the model is not internal-only.
		if (externalSubset == null)
			return -1;
		else
			return externalSubset.getId();
	}

	/**
	 * Namespace awareness follows the schema kind: true for XML Schema and false for a DTD.
	 */
	public boolean getNamespaceAware() {
		return representsXMLSchema();
	}

	/** The schema document that holds this model. */
	public SchemaDocument getSchemaDocument() {
		return (SchemaDocument) getOwnerDocument();
	}

	public boolean representsXMLSchema() {
		return (!getDomSchemaDocument().isDtd());
	}

	public short getUsage() {
		// This uses the document itself, not the top schema document, so an internal DTD reports 1
		// even when location and hint come from its external subset.
		SchemaDocument dtdDoc = getDomSchemaDocument();
		if (dtdDoc.isInternal()) {
			return 1;
		} else {
			return 2;
		}
	}

	public String getLocation() {
		SchemaDocument dtdDoc = getTopSchemaDocument();
		if (dtdDoc == null)
			return null;
		return dtdDoc.getSystemId();
	}

	public void setLocation(String location) {
		SchemaDocument dtdDoc = getTopSchemaDocument();
		// When there is no top schema document, the new location is dropped without error.
		if (dtdDoc != null)
			dtdDoc.setSystemId(location);
	}

	public String getHint() {
		SchemaDocument dtdDoc = getTopSchemaDocument();
		if (dtdDoc == null)
			return null;
		return dtdDoc.getPublicId();
	}

	/**
	 * For an XML Schema, the hint becomes the schema id. Otherwise it is the public id, and the
	 * DocType returned by getDocType(), when there is one, gets the same public id so both
	 * hold the same value.
	 */
	public void setHint(String hint) {
		SchemaDocument dtdDoc = getTopSchemaDocument();
		if (dtdDoc != null) {
			if (dtdDoc.representsXMLSchema()) {
				dtdDoc.setSchemaId(hint);
			} else {
				dtdDoc.setPublicId(hint);
				// The DocType comes from the document itself, not the top schema document. When
				// the public id is stored on the external subset, the internal document's DocType
				// is still updated.
				DocumentTypeImpl associatedDocType = getDomSchemaDocument().getDocType();
				if (associatedDocType != null) {
					associatedDocType.setPublicId(hint);
				}
			}
		}
	}

	/**
	 * Models here never contain other models, which matches the nested-model methods below.
	 */
	public boolean getContainer() {
		return false;
	}

	/**
	 * Builds a complexType: operator 0 adds a sequence and operator 1 adds a choice, each with
	 * content="elementOnly". Any other operator leaves an empty complexType with no content
	 * attribute. toASObject wraps a complexType as a SchemaContentModel, and the occurrence bounds
	 * are set through that wrapper.
	 */
	public ASContentModel createASContentModel(String name, String namespaceURI, int minOccurs, int maxOccurs,
			short operator) throws ASException {
		Element newContentModel = createElement("complexType");
		if (operator == 0) {
			newContentModel.appendChild(createElement("sequence"));
			createAttribute(newContentModel, "content", "elementOnly");
		}
		if (operator == 1) {
			newContentModel.appendChild(createElement("choice"));
			createAttribute(newContentModel, "content", "elementOnly");
		}
		ASContentModel contentModel = (ASContentModel) toASObject(newContentModel);
		contentModel.setMinOccurs(minOccurs);
		contentModel.setMaxOccurs(maxOccurs);
		return contentModel;

	}

	/**
	 * Nested models are not supported; this method, addASModel and removeAS delegate to
	 * throwNotSupported.
	 */
	public ASObjectList getASModels() {
		throwNotSupported();
		return null;
	}

	public void addASModel(ASModel abstractSchema) {
		throwNotSupported();
	}

	public void removeAS(ASModel as) {
		throwNotSupported();
	}

	/**
	 * Filter codes used by these maps: 1 element, 2 attribute, 3 notation, 4 entity and 5
	 * complexType. Each map reads the document anew on every getItems call, so it reflects
	 * declarations added or removed after it was obtained.
	 */
	public ASNamedObjectMap getElementDecls() {
		checkViewable();
		return new ASTopLevelNamedObjectMap((short) 1);
	}

	public ASNamedObjectMap getAttributeDecls() {
		checkViewable();
		return new ASTopLevelNamedObjectMap((short) 2);
	}

	public ASNamedObjectMap getEntityDecls() {
		checkViewable();
		return new ASTopLevelNamedObjectMap((short) 4);
	}

	public ASNamedObjectMap getNotationDecls() {
		checkViewable();
		return new ASTopLevelNamedObjectMap((short) 3);
	}

	public ASObject cloneASObject(boolean deep) {
		checkEditable();
		return super.cloneASObject(deep);
	}

	public ASNamedObjectMap getDeclarations() {
		checkViewable();
		// With no filter, every tag wrapDeclaration recognises is included.
		return new ASTopLevelNamedObjectMap();
	}

	public ASNamedObjectMap getContentModelDecls() {
		checkViewable();
		return new ASTopLevelNamedObjectMap((short) 5);
	}

	/**
	 * Returns false in two cases. The first is when an element name is declared twice. The second
	 * is when any used name is not declared, where used names are the ref values of element
	 * descendants of an element declaration's first child plus the ext:element value of every
	 * attribute declaration. Example: elements a and b are declared, a refers to b, and one
	 * attribute has ext:element="c"; c is undeclared, so the result is false.
	 */
	public boolean validate() {
		checkViewable();
		Vector<String> usedNames = new Vector<String>();
		Vector<String> declaredNames = new Vector<String>();
		Iterator<ElementImpl> declIterator = getSchemaDeclarations();
		while (declIterator.hasNext()) {
			Element decl = declIterator.next();
			String tagName = decl.getTagName();
			if (tagName.equals("element")) {
				String eltName = decl.getAttribute("name");
				if (declaredNames.contains(eltName))
					// Element name is declared twice
					return false;
				declaredNames.addElement(eltName);
				// Gather all element Names that should be declared
				Enumeration referredElements = getAllElements((Element) decl.getFirstChild());
				while (referredElements.hasMoreElements()) {
					Element referredElt = (Element) referredElements.nextElement();
					if (referredElt.getTagName().equals("element")) {
						String referredEltName = referredElt.getAttribute("ref");
						// By the DOM standard getAttribute returns "" for an absent attribute, so
						// elements without ref are skipped here.
						if (!referredEltName.equals(""))
							usedNames.addElement(referredEltName);
					}
				}
			} else if (tagName.equals("attribute")) {
				// An attribute declaration without ext:element adds "", which fails the final
				// check unless an element named "" is declared.
				String eltName = decl.getAttribute("ext:element");
				usedNames.addElement(eltName);
			}
		}
		// Check whether all gathered element names are declared
		Enumeration usedNamesEnum = usedNames.elements();
		while (usedNamesEnum.hasMoreElements())
			if (!declaredNames.contains(usedNamesEnum.nextElement()))
				return false;
		return true;
	}

	/**
	 * Import and insert run the same checked insertion.
	 */
	public void importASObject(ASObject asobject) {
		checkEditable();
		insertDeclaration(asobject);

	}

	public void insertASObject(ASObject asobject) {
		checkEditable();
		insertDeclaration(asobject);
	}

	private void insertDeclaration(ASObject asObject) {
		// The cast requires the object to be one of this library's ASObjectNode wrappers.
		Element decl = (Element) ((ASObjectNode) asObject).getRelatedNode();
		String name = asObject.getObjectName();
		// Only declarations that can be wrapped as top-level objects are accepted
		ASObject test = toASObject(decl);
		// toASObject returns null for any tag other than element, attribute, notation, ext:entity
		// and complexType, which leads to code 2 below.
		if (test != null) {
			// Check whether the element name is not a duplicate
			if (getDeclarations().getNamedItem(name) != null) {
				// There is an element with this name already declared in this
				// document
				ASObject otherObject = getDeclarations().getNamedItem(name);
				// A name clash between different declaration types is allowed. Attribute
				// declarations (type 2) clash only if they also share ext:element, so attribute
				// "id" can be declared for both element a and element b.
				if (otherObject.getASObjectType() == asObject.getASObjectType()) {
					if (asObject.getASObjectType() != 2) {
						throw new ASException((short) 1, "An ASObject with this name is already present in the ASModel");
					} else {
						Element otherDecl = (Element) ((ASObjectNode) otherObject).getRelatedNode();
						if (decl.getAttribute("ext:element").equals(otherDecl.getAttribute("ext:element"))) {
							throw new ASException((short) 1,
									"An ASObject with this name is already present in the ASModel");
						}
					}
				}
			}
			// Import the decl if it comes from a different document
			if (!getDocument().equals(decl.getOwnerDocument())) {
				// The node returned by importNodeRecursive is appended instead of the original,
				// and asObject is not updated to point at it.
				decl = (Element) getDocument().importNodeRecursive(decl, true, true);
			}
			// Appending to the document element makes the declaration top-level, placed after the
			// existing ones.
			getDocumentElement().appendChild(decl);
		} else {
			throw new ASException((short) 2, "This asObject cannot be placed at the top of an ASModel");
		}
	}

	public ASElementDecl createASElementDecl(String namespaceURI, String name) throws ASException {
		checkEditable();
		// A new element declaration starts with an empty-content complexType.
		Element newElementDecl = createElement("element");
		createAttribute(newElementDecl, "name", name);
		Element typeElt = createElement("complexType");
		createAttribute(typeElt, "content", "empty");
		newElementDecl.appendChild(typeElt);
		return (ASElementDecl) toASObject(newElementDecl);

	}

	public ASAttributeDecl createASAttributeDecl(String namespaceURI, String name) throws ASException {
		checkEditable();
		Element newAttributeDecl = createElement("attribute");
		createAttribute(newAttributeDecl, "name", name);
		// The defaults are CDATA and optional. With no ext:element, the attribute is not tied to
		// any element until that attribute is set.
		createAttribute(newAttributeDecl, "type", "CDATA");
		createAttribute(newAttributeDecl, "use", "optional");
		return (ASAttributeDecl) toASObject(newAttributeDecl);
	}

	public ASNotationDecl createASNotationDecl(String namespaceURI, String name, String systemId, String publicId)
			throws ASException {
		checkEditable();
		Element newNotationDecl = createElement("notation");
		createAttribute(newNotationDecl, "name", name);
		// Null ids are left out rather than written as empty attributes.
		if (systemId != null)
			createAttribute(newNotationDecl, "system", systemId);
		if (publicId != null)
			createAttribute(newNotationDecl, "public", publicId);
		return (ASNotationDecl) toASObject(newNotationDecl);
	}

	public ASEntityDecl createASEntityDecl(String name) throws ASException {
		checkEditable();
		// The ext:-prefixed tag and ext:name attribute are the ones getEntityDecl searches for.
		Element newEntityDecl = createElement("ext:entity");
		createAttribute(newEntityDecl, "ext:name", name);
		return (ASEntityDecl) toASObject(newEntityDecl);
	}

	public ASDataType createASDataType(short type) {
		checkEditable();
		// The data type object is not added to the document.
		return new DataTypeImpl(type);
	}

	public ASElementDecl getElementDecl(String targetNamespace, String name) {
		checkViewable();
		Element declElement = findElementDeclaration(name);
		// toASObject returns null when findElementDeclaration finds nothing.
		return (ASElementDecl) toASObject(declElement);
	}

	public ASAttributeDecl getAttributeDecl(String targetNamespace, String name) {
		checkViewable();
		return null;
	}

	public ASEntityDecl getEntityDecl(String name) {
		checkViewable();
		return (ASEntityDecl) findDeclaration(name, "ext:entity", "ext:name");
	}

	public ASNotationDecl getNotationDecl(String targetNamespace, String name) {
		checkViewable();
		return (ASNotationDecl) findDeclaration(name, "notation", "name");
	}

	/**
	 * Scans every declaration and does not stop at a match, so when two declarations match, the
	 * later one in iteration order is returned; null when none match.
	 */
	private ASObject findDeclaration(String name, String matchingElementName, String matchingAttributeName) {
		ASObject declaration = null;
		Iterator<ElementImpl> declIterator = getSchemaDeclarations();
		while (declIterator.hasNext()) {
			Element declElement = declIterator.next();
			if (declElement.getTagName().equals(matchingElementName)
					&& declElement.getAttribute(matchingAttributeName).equals(name)) {
				declaration = toASObject(declElement);
			}
		}
		return declaration;
	}

	private ASObject toASObject(Element elt) {
		// The unfiltered map lets any recognised tag be wrapped, whatever its kind.
		ASTopLevelNamedObjectMap testMap = new ASTopLevelNamedObjectMap();
		if (elt == null)
			return null;
		return testMap.wrapDeclaration(elt);
	}

	public boolean isInternalSubsetOnly() {
		return internalSubsetOnly;
	}

	/**
	 * With ids true, this collects attributes whose type is exactly "ID"; with ids false, it
	 * collects types starting with "IDREF", which covers IDREF and IDREFS. && binds tighter than
	 * ||, so each side is a complete test. The result maps the ext:element value to attribute
	 * names in declaration order. Example: id (ID) on a, ref (IDREF) on a and refs (IDREFS) on b
	 * give {a:[ref], b:[refs]} when ids is false.
	 */
	public Hashtable<String, Vector<String>> getIdAttributes(boolean ids) {
		Hashtable<String, Vector<String>> idStructure = new Hashtable<String, Vector<String>>();
		Iterator<ElementImpl> declIterator = getSchemaDeclarations();
		while (declIterator.hasNext()) {
			Element declaration = declIterator.next();
			if (declaration.getTagName().equals("attribute")) {
				if (ids && declaration.getAttribute("type").equals("ID")
						|| !ids && declaration.getAttribute("type").startsWith("IDREF")) {
					String eltName = declaration.getAttribute("ext:element");
					String attName = declaration.getAttribute("name");
					if (idStructure.get(eltName) == null) {
						idStructure.put(eltName, new Vector<String>());
					}
					Vector idAttributes = idStructure.get(eltName);
					idAttributes.addElement(attName);
				}
			}
		}
		return idStructure;

	}
	/**
	 * Retrieve this ASModel as an Apache XSModel-object. Only implemented for
	 * ASModels that were created from XML Schemas.
	 */
	public XSModel getXSModel() {
		SchemaDocument schemaDoc = getDomSchemaDocument();
		if (!schemaDoc.isDtd()) {
			DomConfig r = schemaDoc.getDomConfigInternal();
			// The validate parameter is set on the document's internal configuration before the
			// resolver is asked for the grammar, and it stays set after this call.
			r.setParameter("validate", Autobox.valueOf(true));
			Grammar grammar = schemaDoc.getResolver().getGrammar(schemaDoc);
			// A grammar that is missing or not a SchemaGrammar yields null rather than an
			// exception.
			if (grammar != null && grammar instanceof SchemaGrammar) {
				return ((SchemaGrammar) grammar).toXSModel();
			} else
				return null;
		} else
			throw new UnsupportedOperationException("XSModels are not supported for DTD models");
	}

	/**
	 * Named object map over the top-level declarations of this model,
	 * optionally restricted to one declaration type.
	 */
	private class ASTopLevelNamedObjectMap extends AbstractNamedObjectMap {
		/**
		 * -1 means no filter; the other values are the codes tested in wrapDeclaration.
		 */
		private short declarationType = -1;

		public ASTopLevelNamedObjectMap(short type) {
			declarationType = type;
		}

		public ASTopLevelNamedObjectMap() {
			declarationType = -1;
		}

		/**
		 * Entries are keyed by object name, so declarations sharing a name overwrite each other
		 * and only the last in iteration order remains. For example, attribute "id" declared for
		 * two elements gives one entry.
		 */
		public Hashtable<String, ASObject> getItems() {
			Hashtable<String, ASObject> result = new Hashtable<String, ASObject>();
			Iterator<ElementImpl> declIterator = getSchemaDeclarations();
			while (declIterator.hasNext()) {
				Element decl = declIterator.next();
				ASObjectNode asNode = wrapDeclaration(decl);
				if (asNode != null)
					result.put(asNode.getObjectName(), asNode);
			}

			return result;
		}

		/**
		 * Removes only the first matching declaration allowed by this map's filter, detaching its
		 * node from its parent. Returns the wrapper, or null if no declaration matches.
		 */
		public ASObject removeItem(String name) {
			Iterator<ElementImpl> declIterator = getSchemaDeclarations();
			while (declIterator.hasNext()) {
				Element decl = declIterator.next();
				ASObjectNode asNode = wrapDeclaration(decl);
				if (asNode != null && asNode.getObjectName().equals(name)) {
					Node node = asNode.getRelatedNode();
					node.getParentNode().removeChild(node);
					return asNode;
				}
			}

			return null;
		}

		/**
		 * Content models are rejected with MinetraDomException 3. Accepted nodes are appended as
		 * they are, without the duplicate check or cross-document import that insertDeclaration
		 * performs.
		 */
		public ASObject addItem(ASObject item) {
			if (!(item instanceof ASElementDecl) && !(item instanceof ASAttributeDecl)
					&& !(item instanceof ASNotationDecl) && !(item instanceof ASEntityDecl)) {
				throw new MinetraDomException((short) 3,
						"This CMNamedNodeMap can only hold declarations");
			}
			Node elt = ((ASObjectNode) item).getRelatedNode();
			getDocumentElement().appendChild(elt);
			return (ASObject) item;
		}

		/**
		 * Each call builds a new wrapper over the same element, passing the outer model's owner
		 * document and internalSubsetOnly. The result is null when the tag is unknown or excluded
		 * by the filter.
		 */
		public ASObjectNode wrapDeclaration(Element elt) {
			ASObjectNode result = null;
			String tagName = elt.getTagName();
			if (tagName.equals("element")) {
				if (declarationType == -1 || declarationType == 1)
					result = new ElementDeclImpl(elt, ASModelImpl.this.getOwnerDocument(), internalSubsetOnly);
			} else if (tagName.equals("attribute")) {
				if (declarationType == -1 || declarationType == 2) {
					result = new DtdAttributeDecl(elt, ASModelImpl.this.getOwnerDocument(), internalSubsetOnly);
				}
			} else if (tagName.equals("notation")) {
				if (declarationType == -1 || declarationType == 3) {
					result = new NotationDeclaration(elt, ASModelImpl.this.getOwnerDocument(), internalSubsetOnly);
				}
			} else if (tagName.equals("ext:entity")) {
				if (declarationType == -1 || declarationType == 4)
					result = new ExtEntityDecl(elt, ASModelImpl.this.getOwnerDocument(), internalSubsetOnly);
			} else if (tagName.equals("complexType")) {
				if (declarationType == -1 || declarationType == 5) {
					result = new SchemaContentModel(elt, ASModelImpl.this.getOwnerDocument(), internalSubsetOnly);
				}
			}
			return result;
		}
	}
}
