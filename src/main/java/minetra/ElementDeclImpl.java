package minetra;

import com.minetra.error.MinetraException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASAttributeDecl;
import org.w3c.dom.as.ASContentModel;
import org.w3c.dom.as.ASDataType;
import org.w3c.dom.as.ASElementDecl;
import org.w3c.dom.as.ASException;
import org.w3c.dom.as.ASNamedObjectMap;
import org.w3c.dom.as.ASObject;

/**
 * Element declaration stored as a declaration element. A "type" attribute of "string" marks
 * text-only content. Otherwise the first child element is the complexType that holds the content
 * model and the "attribute" declarations.
 */
public class ElementDeclImpl extends ASObjectNode implements ASElementDecl {

	public ElementDeclImpl(Node declarationElement, MinetraDocument asDoc,
			boolean internalSubsetOnly) {
		super((short) 1, declarationElement, asDoc,
				internalSubsetOnly);
	}

	public String getObjectName() {
		return getAttributeValue("name");
	}

	public void setObjectName(String objectName) {
		setAttributeValue("name", objectName);
	}

	public String getPrefix() {
		return null; // prefixes have no meaning in DTD
	}

	public void setPrefix(String prefix) {
	}

	public String getLocalName() {
		return getObjectName();
	}

	public void setLocalName(String localName) {
		setObjectName(localName);
	}

	public String getNamespaceURI() {
		return null; // namespaces have no meaning in internal DTD subset
	}

	public void setNamespaceURI(String namespaceURI) {
	}

	public boolean getStrictMixedContent() {
		return false;
	}

	/**
	 * Only checks that the declaration is writable; the value is not stored, so
	 * getStrictMixedContent stays false.
	 */
	public void setStrictMixedContent(boolean strictMixedContent) {
		checkWritable();
	}

	public ASDataType getElementType() {
		if (getIsPCDataOnly())
			return new DataTypeImpl((short) 1);
		else
			return new DataTypeImpl((short) 1001);
	}

	public void setElementType(ASDataType elementType) {
		checkWritable();

		boolean isPCDataOnly = elementType.getDataType() == 1;
		if (isPCDataOnly == getIsPCDataOnly())
			return;

		Element declaration = (Element) getRelatedNode();
		if (isPCDataOnly) {
			// set element-only
			declaration.setAttribute("type", "string");
			declaration.removeAttribute("content");
		} else { // set object
			// keep the complexType but remove the children
			declaration.removeAttribute("type");
			declaration.setAttribute("content", "unknown");
			Node complexType = declaration.getFirstChild();
			if (complexType != null) {
				removeNonAttributeChildren(complexType);
			}
		}
	}

	/**
	 * Remove all children which are not 'attribute'
	 * 
	 * @param complexType
	 * 
	 */
	private void removeNonAttributeChildren(Node complexType) {
		Node child = complexType.getFirstChild();
		while (child != null) {
			// a removed child has no next sibling any more,
			// so we have to book the next sibling first
			Node nextSibling = child.getNextSibling();
			// Assumes every child of the complexType is an element, since getLocalName is null for
			// text and other node kinds.
			if (!(child.getLocalName().equals("attribute"))) {
				child.getParentNode().removeChild(child);
			}
			child = nextSibling;
		}
	}

	/**
	 * Text-only is decided by type="string" alone; the children of the declaration are not looked
	 * at.
	 */
	public boolean getIsPCDataOnly() {
		return "string".equals(getAttributeValue("type"));
	}

	/**
	 * Turning text-only on is refused with ASException 5000 while the content model has children;
	 * an empty content model is removed first. Turning it off only acts on a text-only
	 * declaration.
	 */
	public void setIsPCDataOnly(boolean isPCDataOnly) {
		if (isPCDataOnly) {
			if (!getRelatedNode().hasChildNodes()) {
				setAttributeValue("type", "string");
			} else { // there is a content model
				// The first child of the declaration is taken to be the complexType element.
				Element complexType = (Element) getRelatedNode()
						.getFirstChild();
				if (complexType.hasChildNodes())
					throw new ASException((short) 5000,
							"Content-type is incompatible with PCData, "
									+ "please remove the current content model first");
				// remove an empty content model (if any)
				getRelatedNode().removeChild(complexType);
				setAttributeValue("type", "string");
			}
		} else { // !isPCDataOnly
			if ("string".equals(getAttributeValue("type"))) {
				// set an empty content model
				short objectContentType = (short) 1;
				setContentType(objectContentType);
				// then switch to mixed content
				objectContentType = (short) 3;
				setContentType(objectContentType);
			}
		}
	}

	/**
	 * Without a complexType this returns 3 for type="string" and 1 otherwise. With one, content
	 * maps mixed to 3, empty to 1 and elementOnly to 4. Any other or absent content gives 2.
	 */
	public short getContentType() {
		Element complexType = (Element) getRelatedNode().getFirstChild();
		if (complexType == null) {
			String typeValue = ((Element) getRelatedNode())
					.getAttribute("type");
			if (typeValue.equals("string"))
				return 3;
			else
				return 1;
		}
		String contentValue = complexType.getAttribute("content");
		if (contentValue.equals("mixed"))
			return 3;
		else if (contentValue.equals("empty"))
			return 1;
		else if (contentValue.equals("elementOnly"))
			return 4;
		else {
			//returning 2 for all unknown content values
			//this means that you cannot distinguish between explicit 
			//nonMixed and unknown content
			return 2;
		}
	}

	/**
	 * Does nothing when the type already matches. Cases 1 and 2 keep the attribute declarations
	 * but drop every other child of the complexType, and case 2 also drops content. Cases 3 and 4
	 * keep the existing children. Values outside 1 to 4 throw ASException 2.
	 */
	public void setContentType(short contentType) {
		if (contentType == getContentType())
			return;
		Element complexType = (Element) getRelatedNode().getFirstChild();
		switch (contentType) {
		case 3: {
			removeNamespacedAttribute((Element) getRelatedNode(), "type");
			if (complexType == null) { // set empty complexType
				complexType = createElement("complexType");
				getRelatedNode().appendChild(complexType);
			};
			createAttribute(complexType, "content", "mixed");
		}
			break;
		case 1: {
			if (complexType != null) {
				removeNonAttributeChildren(complexType);
			} else {
				removeNamespacedAttribute((Element) getRelatedNode(),
						"type");
				// create <is:complexType  content="empty"
				complexType = createElement("complexType");
				getRelatedNode().appendChild(complexType);
			};
			createAttribute(complexType, "content", "empty");
		}
			break;
		case 4: {
			// make sure there is a complexType
			if (complexType == null) {
				removeNamespacedAttribute((Element) getRelatedNode(),
						"type");
				// create <is:complexType 
				complexType = createElement("complexType");
				getRelatedNode().appendChild(complexType);
			}; // set content="elementOnly"
			createAttribute(complexType, "content", "elementOnly");
		}
			break;
		case 2: {//remove
			// existing
			// content
			// model
			if (complexType != null) {
				removeNonAttributeChildren(complexType);
				complexType.removeAttribute("content");
			} else {
				removeNamespacedAttribute((Element) getRelatedNode(),
						"type");
				// keep a complexType
				complexType = getDocument().createElementLocal("complexType");
				getRelatedNode().appendChild(complexType);
			};
		}
			break;

		default:
			throw new ASException((short) 2,
					"Unknown content type");
		}
	}

	public ASContentModel getASContentModel() {
		//use the complexType if it exists,
		//otherwise the declaration element itself

		Node complexType = getRelatedNode().getFirstChild();
		if (complexType != null) {
			return new SchemaContentModel(complexType, getOwnerDocument(),
					this.internalSubsetOnly);
		} else {
			return new SchemaContentModel(getRelatedNode(),
					getOwnerDocument(), this.internalSubsetOnly);
		}
	}

	/**
	 * A null model empties the current complexType but keeps its attribute declarations. A model
	 * rooted at complexType replaces the current one. Any other model removes the complexType and
	 * makes the declaration text-only.
	 */
	public void setASContentModel(ASContentModel contentModel) {
		SchemaContentModel cm = (SchemaContentModel) contentModel;
		Element currentComplexType = (Element) getRelatedNode()
				.getFirstChild();
		// when cm is null: remove the content of the <complexType 
		if (cm == null) {
			if (currentComplexType != null) {
				removeNonAttributeChildren(currentComplexType);
			}
		} else {
			Element relatedCMNode = (Element) cm.getRelatedNode();
			if (relatedCMNode.getLocalName().equals("complexType")) {
				// make a clone if the newNode 
				// is already an element added to some doc
				Node relatedCMNodeCopy;
				// A detached node is used as it stands, so minOccurs and maxOccurs are removed
				// from the caller's own node. An attached node is deep-cloned and only the copy
				// changes.
				if (relatedCMNode.getParentNode() == null) {
					relatedCMNodeCopy = relatedCMNode;
				} else {
					relatedCMNodeCopy = relatedCMNode.cloneNode(true);
				}
				// remove minOccurs and maxOccurs
				removeNamespacedAttribute((Element)relatedCMNodeCopy, "minOccurs");
				removeNamespacedAttribute((Element)relatedCMNodeCopy, "maxOccurs");
				// The old complexType is detached but keeps its children, and moveAttributes then
				// appends its attribute declarations after the new model's children.
				if (currentComplexType != null) {
					// replace the current complexType and keep
					// its attribute declarations
					getRelatedNode().replaceChild(relatedCMNodeCopy,
							currentComplexType);
					moveAttributes(currentComplexType, relatedCMNodeCopy);
				} else {
					getRelatedNode().appendChild(relatedCMNodeCopy);
				};
				removeAttribute("type");
			} else { // replace by data type: String
				if (currentComplexType != null)
					getRelatedNode().removeChild(currentComplexType);
				createAttribute((Element) getRelatedNode(), "type", "string");
			}
		}
	}

	/**
	 * move all 'attribute' nodes
	 * 
	 * @param sourceComplexType
	 * @param targetComplexType
	 * 
	 */
	private void moveAttributes(Node sourceComplexType, Node targetComplexType) {
		Node possibleAttribute = sourceComplexType.getFirstChild();
		while (possibleAttribute != null) {
			// book the next sibling first
			Node nextNode = possibleAttribute.getNextSibling();
			if (possibleAttribute.getLocalName().equals("attribute"))
				targetComplexType.appendChild(possibleAttribute);
			possibleAttribute = nextNode;
		}
	}

	/**
	 * Each call returns a new map, and its getItems reads the declarations from the document every
	 * time.
	 */
	public ASNamedObjectMap getASAttributeDecls() {
		return new GetASAttributeDeclsNamedObjectMap();
	}

	/**
	 * Each item goes through addASAttributeDecl, so a later item with the same name replaces an
	 * earlier one.
	 */
	public void setASAttributeDecls(
			ASNamedObjectMap ASAttributeDecls) {
		for (int i = 0; i < ASAttributeDecls.getLength(); i++) {
			addASAttributeDecl((ASAttributeDecl) ASAttributeDecls.item(i));
		}
	}

	/**
	 * Link the attributeDecl to this element, replacing any existing
	 * declaration of an attribute with the same name
	 * 
	 * @param attributeDecl
	 * 
	 */
	public void addASAttributeDecl(ASAttributeDecl attributeDecl) {
		// Only DtdAttributeDecl instances are accepted; any other implementation fails the cast.
		DtdAttributeDecl attributeDeclImpl = (DtdAttributeDecl) attributeDecl;
		Element attributeElt = (Element) attributeDeclImpl
				.getRelatedNode();
		// attrName must not be null, because removeAttributeDeclaration calls equals on it.
		String attrName = getNamespacedAttribute(attributeElt, "name");

		// remove an existing decl for an attr with that name
		ASObject oldElementDecl = removeAttributeDeclaration(attrName);
		// attach the attDecl if it has no parent yet
		if (attributeElt.getParentNode() == null)
			attributeDeclImpl.getDocumentElement().appendChild(attributeElt);

		// set the ext:element attribute for the link between 
		//element and attribute declaration
		createAttribute(attributeElt, "ext:element", getObjectName());
	}

	/**
	 * Only clears the ext:element link; the declaration element stays where it is in the document.
	 */
	public ASAttributeDecl removeASAttributeDecl(
			ASAttributeDecl attributeDecl) {
		DtdAttributeDecl attributeDeclImpl = (DtdAttributeDecl) attributeDecl;
		Element attributeElt = (Element) attributeDeclImpl
				.getRelatedNode();
		removeNamespacedAttribute(attributeElt, "ext:element");
		return attributeDecl;
	}

	/**
	 * return the decl belonging to name, remove the decl from its parent
	 * 
	 * @param attrName the attribute name
	 * 
	 * @return the removed declaration or null if there is none
	 * 
	 */
	public ASObject removeAttributeDeclaration(String attrName) {
		// Returns at the first match, so at most one declaration per name is removed per call.
		Enumeration attributes = findAttributeDeclarations(getObjectName());
		while (attributes.hasMoreElements()) {
			Element attDecl = (Element) attributes.nextElement();
			String attName = attDecl.getAttribute("name");
			if (attrName.equals(attName)) {
				attDecl.getParentNode().removeChild(attDecl);
				return new DtdAttributeDecl(attDecl, getOwnerDocument(),
						this.internalSubsetOnly);
			}
		}
		return null;
	}

	/**
	 * Build the cached declaration data used for validating children
	 * @return the cached declaration
	 */
	public ElementDeclaration buildDeclCache() {
		// Without a content model child, the production type is 0 and the regexp string and name
		// map stay null. Otherwise "ANY" gives 1, "EMPTY" gives 2, and any other model gives 3.
		HashMap<String, String> regexpNameMapping = null;
		String regexpStr = null;
		String elementName = getObjectName();
		// determine content type
		short prodType;
		Element prodElt = (Element) getRelatedNode().getFirstChild();
		if (prodElt != null) {
			// compute the regexp string and map from child names to strings in that string
			regexpNameMapping = new HashMap<String, String> ();
			regexpStr = SchemaDocument.toDtdElementContent(prodElt, regexpNameMapping);
			if (regexpStr.equals("ANY")) {
				prodType = 1;
			} else if (regexpStr.equals("EMPTY")) {
				prodType = 2;
			} else {
				prodType = 3;
			}
		} else {
			// No production means #PCDATA
			prodType = 0;
		}
		return new ElementDeclaration(elementName,
				prodType, regexpStr, regexpNameMapping);

	}

	/**
	 * Precompile the regexps and store them in the provided ElementDeclaration
	 * @param eltDeclCache
	 */
	public static void compileRegexp(ElementDeclaration eltDeclCache) {
		String regexpStr = eltDeclCache.getRegExpStr();
		// precompile regular expression
		// for checking child sequence
		RegexMatcher eltProductionRegexp;
		RegexMatcher eltProductionRegexpPartial;
		// If the pattern does not compile, both matchers become null, and validateChildren then
		// reports that no content model is usable.
		try {
			// The anchors require the whole child string to match, not a substring.
			eltProductionRegexp = 
				new RegexMatcher("^" + regexpStr + "$");

			// for finding at what child the regexp fails
			eltProductionRegexpPartial = 
				new RegexMatcher("^" + regexpStr + "$", 
						"P");
		} catch (SyntaxException e) {
			eltProductionRegexp = null;
			eltProductionRegexpPartial = null;
		}
		eltDeclCache.setRegExps(eltProductionRegexp,
								eltProductionRegexpPartial);
	}

	/**
	 * Check if the given child names are valid for this element type
	 * 
	 * @param childNames the names of the element children
	 * @return an error message or null if everything's ok
	 */
	public static String validateChildren(Vector childNames, 
											ElementDeclaration eltDeclCache) {
		short prodType = eltDeclCache.getProdType();
		RegexMatcher eltProductionRegexp = eltDeclCache.getFullRegExp();
		RegexMatcher eltProductionRegexpPartial = eltDeclCache.getPartialRegExp();
		HashMap regexpNameMapping = eltDeclCache.getRegExpNameMapping();
		String objectName = eltDeclCache.getElementName(); 
		// The production types follow buildDeclCache. 1 allows anything, 0 only #PCDATA entries, 2
		// no children at all, and 3 checks against the compiled content model.
		switch(prodType) {
		case 1:
			// any valid children are allowed
			return null;
		case 0:
			// An empty child list counts as all #PCDATA.
			if ( allPcdata(childNames) ) {
				return null;
			} else {
				return "Element " + objectName 
					+ " has subelements where only text expected";
			}
		case 2:
			if (childNames.size() > 0) {
				return "Element " + objectName 
							+ " has children where none where expected";
			} else {
				return null;
			}
		case 3:
			if (eltProductionRegexp != null) {
				// -1 maps every child. A name missing from the map gives a string starting with
				// "error:".
				String toMatch = mapChildNames(childNames, -1, regexpNameMapping);
				if (toMatch.startsWith("error:")) {
					// didn't find mapping for given name
					return "Unknown element content (in element " + objectName 
									+ "): " + toMatch.substring("error:".length());
				}
				RegexMatcher eltRegExp = eltProductionRegexp;
				if (eltRegExp.matches(toMatch)) {
					return null;
				} else {
					// find out what part of the content model was matched
					int incorrectEltNum = 
						findPartialMatch(childNames, 
							eltProductionRegexpPartial, regexpNameMapping);

					// it is a hard error when there are more children than
					// are matched
					String reason;
					// incorrectEltNum is the length of the longest matching prefix. With children
					// a,b,x where a,b match, it is 2 and x is reported. If every child matches but
					// more are required, it equals the size.
					if (incorrectEltNum < childNames.size()) {
						String incorrectChild = 
							(String)childNames.elementAt(incorrectEltNum);
						reason = "Unexpected child: '" + incorrectChild +"'";
					} else {
						reason = "More children expected";
					}

					return "Children of " + objectName 
						+ " do not match content model: " + reason;
				}
			} else {
				return "No correct content model for validation checking of element "
					+ objectName;
			}

		default:
			return "Error during checking";
		}
	}


	/**
	 * Find the longest prefix of childNames that matches;
	 * don't require that the whole childNames list matches
	 * @param childNames the list of children to match
	 * @param partialRegExp a regexp that partially matches
	 * @return the number of children matched (note: not the number of characters)
	 */
	private static int findPartialMatch(Vector childNames, 
				RegexMatcher partialRegExp,
				HashMap regexpNameMapping) {
		// Prefixes are tried longest first, from all size children down to none, so the first hit
		// is the longest matching prefix.
		int size = childNames.size();
		// try matching with decreasing prefixes of childNames
		for (int i=size; i>=0; --i) {
			String toMatch = mapChildNames(childNames, i, regexpNameMapping);
			RegexMatcher r = partialRegExp;
			if (r.matches(toMatch)) {
				return i;
			}
		}
		// partialRegExp should at least partially match for the empty string!
		throw new MinetraException(MinetraException.INTERNAL_ERROR, 
				"There should always be a partial match for an empty string: "
				+ partialRegExp.toString());
	}

	/**
	 * Determines whether the pcdataStrings consist only of symbol #PCDATA
	 * @param pcdataStrings a list of Strings that name elements
	 * @return true iff all names are equal to #PCDATA
	 */
	private static boolean allPcdata(Vector pcdataStrings) {
		for (int i=0; i<pcdataStrings.size(); i++) {
			if (! ((String) pcdataStrings.elementAt(i)).equals("#PCDATA") ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Convert a Vector of child names to a string containing one character
	 * for each child name
     * @param childNames a list of children, all of which are converted to a
     *        character
     * @param toChild the index of the last child name that will be placed in 
     *        the result, not inclusive. If toChild is -1 then all children are
     *        used.
     * @param regexpNameMapping the HashMap that maps element names to characters
	 * @return a sequence of characters, one for each child
	 */
	private static String mapChildNames(Vector childNames, int toChild, 
											HashMap regexpNameMapping) {
		// toChild is exclusive, and -1 means all children. For example, names a,b,c with toChild 2
		// give the characters mapped for a and b.
		StringBuffer output = new StringBuffer();
		if (toChild == -1) {
			toChild = childNames.size();
		}
		for (int i=0; i<toChild; i++) {
			String childName = (String) childNames.elementAt(i);
			String mappedChar = (String) regexpNameMapping.get(childName);
			// Stops at the first unmapped name, so the caller gets "error:" plus that name instead
			// of a partial string.
			if (mappedChar == null) {
				return "error:" + childName;
			}
			output.append(mappedChar);
		}
		return output.toString();
	}

	/**
	 * Named map over the declarations that getNamedDeclarations returns for this element's name.
	 */
	private class GetASAttributeDeclsNamedObjectMap extends AbstractNamedObjectMap
	{
		
		public ASObject addItem(ASObject item) {
			Element attDecl =  
				(Element)((DtdAttributeDecl)item).getRelatedNode();
			String attName = attDecl.getAttribute("name");
			
			//get rid of any previous declarations for that 
			// attribute name
			removeItem(attName);
			Element root = getDocumentElement();
			root.appendChild(attDecl);
			createAttribute(attDecl, "ext:element", getObjectName());
			return item;
		}


		/**
		 * A later declaration with the same name overwrites an earlier one in the table.
		 */
		public Hashtable<String, ASObject> getItems() {
			Enumeration attributes = findAttributeDeclarations(getObjectName());
			Hashtable<String, ASObject> result = new Hashtable<String, ASObject>();
			while (attributes.hasMoreElements()) {
				Element attDecl = (Element) attributes.nextElement();
				String name = attDecl.getAttribute("name");
				result.put(name, new DtdAttributeDecl(attDecl,
						getOwnerDocument(), ElementDeclImpl.this.internalSubsetOnly));
			}
			return result;
		}

		public ASObject removeItem(String name) {
			ASObject result = removeAttributeDeclaration(name);
			// removeAttributeDeclaration also removes the declaration from its parent
			return result;
		}

	}
}
