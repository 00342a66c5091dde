package minetra;

import com.minetra.error.MinetraException;

import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.xs.ItemPSVI;
import org.apache.xerces.xs.ShortList;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSException;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * Attribute node whose prefix, local name, namespace and type names are held as integer codes in
 * the document's name base; subclasses supply the storage.
 */
abstract public class AttrNode extends DomNode {
	
	public AttrNode(PageHandle node_location, int index_on_page) {
		super(node_location, index_on_page);
	}

	public abstract MinetraDocument getDocument();

	public MinetraDocument getOwnerMinetraDocument() {
		return getDocument();
	}

	/** Keeps the type that schema validation gave the node. */
	public void applyPsvi(ItemPSVI psvi) {
		applySchemaInfo(psvi);
	}

	public void updateNameBase(NameTable oldNamebase) {
		copyNameCodesFrom(oldNamebase);
		super.updateNameBase(oldNamebase);
	}
	
	public abstract boolean hasLocalName();
	
	/**
	 * Get the code of the prefix for this Attr object
	 * @return the code of the prefix for this Attr object
	 */
	public abstract int getPrefixCode();

	/**
	 * Get the code for the name of the Attr object
	 * @return the code for the name of the Attr object
	 */
	public abstract int getLocalNameCode();

	/**
	 * Get the code for the namespace of the Attr object
	 * @return the code for the namespace of the Attr object
	 */
	public abstract int getNamespaceCode();

	/**
	 * Set the code for the prefix of this Attr object
	 * @param prefixCode the new prefix code of this Attr object
	 */
	public abstract void setPrefixCode(int prefixCode);

	/**
	 * Set the code for the local name of this Attr object
	 * @param newLocalNameCode the new local name code of this Attr object
	 */
	public abstract void setLocalNameCode(int newLocalNameCode);

	public abstract void setNamespaceCode(int namespaceCode);

	public abstract int getTypeNameCode();

	public abstract void setTypeNameCode(int newTypeNameCode);
	
	public abstract int getExtendedNameCode();
	
	/**
	 * set the typename for code for this Attr object
	 * @param newExtendedNameCode the typename code for this Attr object
	 */
	public abstract void setExtendedNameCode(int newExtendedNameCode);
	
	public abstract int getStateFlags();

	public abstract void setStateFlags(int flags);

	public abstract XSTypeDefinition getTypeDefinition();

	public abstract XSTypeDefinition getDeclaredType();
	
	/**
	 * Get the old prefix code of this Attr object
	 * @return the old prefix code of this Attr object
	 */
	public abstract int getOldPrefixCode();

	/**
	 * Set the old prefix code of this Attr object
	 * @param oldPrefixCode the old prefix code of this Attr object
	 */
	public abstract void setOldPrefixCode(int oldPrefixCode);

	/**
	 * Get the old namespace code of this Attr object
	 * @return the old namespace code of this Attr object
	 */
	public abstract int getOldNamespaceCode();

	/**
	 * Set the old namespace code of this Attr object
	 * @param oldNamespaceCode the old namespace code of this Attr object
	 */
	public abstract void setOldNamespaceCode(int oldNamespaceCode);

	/**
	 * Get the old local name code of this Attr object
	 * @return the old local name code of this Attr object
	 */
	public abstract int getOldLocalNameCode();

	/**
	 * Set the old local name code of this Attr object
	 * @param oldLocalNameCode the old local name code of this Attr object
	 */
	public abstract void setOldLocalNameCode(int oldLocalNameCode);
	
	/**
	 * Get the old type code of this Attr object
	 * @return the old type code of this Attr object
	 */
	public abstract int getOldTypeCode();

	/**
	 * Set the old type code of this Attr object
	 * @param oldTypeCode the old type code of this Attr object
	 */
	public abstract void setOldTypeCode(int oldTypeCode);

	public abstract void beginEdit();


	/**
	 * reset this object the a former state (the state before beginEdit was called)
	 */
	public abstract void endEdit();


	public MinetraDocument getDocumentNode() {
		return getDocument();
	}


	public String getQualifiedName() {
		return buildQualifiedName('/');
	}
	

	/**
	 * With no namespace or an empty one this returns the node name, prefix included; otherwise it
	 * returns the URI, then the separator, then the local name, and the separator is not doubled.
	 * For example "urn:a" + '/' + "x" and "urn:a/" + '/' + "x" both give "urn:a/x".
	 */
	public final String buildQualifiedName(char separator) {
		String namespaceURI = getNamespaceURI();
		if(namespaceURI == null || namespaceURI.equals("")) {
			return getNodeName();
		}
		else {
			final StringBuffer sb = new StringBuffer();
			sb.append(namespaceURI);
			if (namespaceURI.charAt(namespaceURI.length() - 1) != separator) {
				sb.append(separator);
			}
			
			sb.append(getLocalNameString());
			return sb.toString();
		}
	}
	

	/**
	 * The checks run in this order, so "xml" with a null namespace reports the xml conflict rather
	 * than the null namespace.
	 */
	private void checkPrefix(String prefix) throws DOMException {
		if (!XmlNames.isValidPrefix(prefix, getDocumentNode().getXmlVersion()))
			throw new MinetraDomException(DOMException.INVALID_CHARACTER_ERR, "invalid prefix: " + prefix);
		if (prefix.indexOf(':') != -1)
			throw new MinetraDomException(DOMException.NAMESPACE_ERR, "invalid prefix: " + prefix);
		else if(prefix.equals("xml") && !"http://www.w3.org/XML/1998/namespace".equals(getNamespaceURI()))
			throw new MinetraDomException(DOMException.NAMESPACE_ERR, "xml prefix conflict with namespaceURI");
		else if(getNamespaceURI() == null)
			throw new MinetraDomException(DOMException.NAMESPACE_ERR, "namespace is null");
		else if(prefix.equals("xmlns") && !"http://www.w3.org/2000/xmlns/".equals(getNamespaceURI()))
			throw new MinetraDomException(DOMException.NAMESPACE_ERR, "xmlns prefix without default namespace URI");
		else if(!prefix.equals("xmlns") && "http://www.w3.org/2000/xmlns/".equals(getNamespaceURI()))
			throw new MinetraDomException(DOMException.NAMESPACE_ERR, "default namespace URI may not be use with non xmlns-prefixes");
	}
	
	
	/**
	 * Set the namespace prefix of this node. Use null to remove the namespace.
	 * @param prefix Namespace prefix of this node. Use null to remove the namespace.
	 * @throws DOMException INVALID_CHARACTER_ERR if the given prefix contains an illegal character.
	 * @throws DOMException NAMESPACE_ERR if the given prefix is malformed, the namespaceURI is null, the given prefix is 'xml' and the namespaceURI is not the xml namespace, the given prefix is 'xmlns' and the namespaceURI is not the xmlns namespace
	 */
	public void setPrefix(final String prefix) {
		checkWriteAccess();
		if(prefix != null) {
			checkPrefix(prefix);
		}
		// A null prefix skips validation but is still encoded through the name base, with creation
		// allowed.
		setPrefixCode(getNameBase().codeFor(prefix, true));
	}
	
	
	
	public String getNodeName() {
		String prefix = getPrefixString();
		String localname = getLocalNameString();
		if(prefix == null) 
			return localname;
		else 
			return new StringBuffer().append(prefix).append(':').append(localname).toString();
		
	}
	
	
	public String getNamespaceURI() {
		final int code = getNamespaceCode();
		// Code -1 means the attribute has no namespace.
		return code == -1 ? null : getNameBase().stringFor(code);
	}
	


	/**
	 * Get the local part of the
	 * <a href='http://www.w3.org/DOM-Level-3-Core/glossary.html#dt-qualifiedname'> qualified name </a>
	 * of this node for nodes that have an associated namespace, otherwise null.
	 * @return The local part of the
	 * <a href='http://www.w3.org/DOM-Level-3-Core/glossary.html#dt-qualifiedname'> qualified name </a>
	 * of this node for nodes that have an associated namespace, otherwise null.
	 */
	public String getLocalName() {
		// Without a local name both the prefix and the local name read as null, per DOM Level 1
		// style nodes.
		if (!hasLocalName())
			return null;
		return getLocalNameString();
	}
	

	private String getLocalNameString() {
		return getNameBase().stringFor(getLocalNameCode());
	}
	
	
	/**
	 * Get the namespace prefix for this node.
	 * @return Namespace prefix for this node. Null if it is not defined or the node has no local part.
	 */
	public String getPrefix() {
		if (!hasLocalName())
			return null;
		return getPrefixString();
	}
	

	private String getPrefixString() {
		final int prefixCode = getPrefixCode();
		return prefixCode == -1 ? null : getNameBase().stringFor(prefixCode);
	}
	

	/**
	 * Splits at the first colon only, so "a:b:c" gives prefix "a"; with no colon the prefix is
	 * null.
	 */
	public static String getPrefixOf(final String qualifiedName) {
		final int colonLocation = qualifiedName.indexOf(":");
		return colonLocation == -1 ? null : qualifiedName.substring(0, colonLocation);
	}
	
	
	/**
	 * The rest after the first colon is the local part, so "a:b:c" gives "b:c"; with no colon the
	 * whole name is returned.
	 */
	public static String getLocalPartOf(final String qualifiedName) {
		final int colonLocation = qualifiedName.indexOf(":");
		return colonLocation == -1 ? qualifiedName : qualifiedName.substring(colonLocation + 1);
	}
	

	public TypeInfo getSchemaTypeInfo() {
		return new TypeInfoImpl(this);
	}
	
	
	/**
	 * The validation result (VALID, INVALID, or NOT_KNOWN) of this AttrNode
	 */
	public short getValidity() {
		//	if the attribute is known to be schema-aware
		if(isSchemaAware()) {
			// Bits written by computeValidationState: 2 valid, 4 invalid, 8 full, 0x10 partial,
			// 0x20 built-in schema type, 0x40 same namespace, 0x80 schema specified.
			final int stateFlags = getStateFlags();
			//	... valid
			if((stateFlags & 2) != 0) return ItemPSVI.VALIDITY_VALID;
			//	... invalid
			if((stateFlags & 4) != 0) return ItemPSVI.VALIDITY_INVALID;
		}
		//	If unchecked, assume not known
		return ItemPSVI.VALIDITY_NOTKNOWN;
	}
	
	
	/**
	 * If not schema aware, no validation is assumed
	 */
	public short getValidationAttempted() {
		if(isSchemaAware()) {
			int stateFlags = getStateFlags();
			if((stateFlags & 8) != 0) return ItemPSVI.VALIDATION_FULL;
			if((stateFlags & 0x10) != 0) return ItemPSVI.VALIDATION_PARTIAL;
		}
		return ItemPSVI.VALIDATION_NONE;
	}
	
	
	public StringList getErrorCodes() {
		// This always throws, because error codes are not kept with the node.
		throw new UnsupportedOperationException("Error codes are not stored in the database");		
	}

	public StringList getErrorMessages() {
		throw new UnsupportedOperationException("Error messages are not stored in the database");
	}
	

	/**
	 * For a union type, looks up the member type that matches the stored type
	 */
	public XSSimpleTypeDefinition getMemberTypeDefinition() {
		// A complex type is reduced to its simple content type. Only union types give a result:
		// the stored type name is looked up in the schema model when present, and otherwise the
		// union's members are searched.
		XSSimpleTypeDefinition memberType = null;
		
		XSTypeDefinition myType = getTypeDefinition();
		if(myType instanceof XSComplexTypeDefinition)
			myType = ((XSComplexTypeDefinition)myType).getSimpleType();
		
		if(myType != null && ((XSSimpleTypeDefinition)myType).getVariety() == XSSimpleTypeDefinition.VARIETY_UNION)
		{
			String stored = getTypeLocalName();
			
			if (stored == null)
				memberType = findUnionMemberType((XSSimpleTypeDefinition)myType);
			else
				memberType = (XSSimpleTypeDefinition) getSchemaModel().getTypeDefinition(stored, getTypeNamespace());
		}
		
		return memberType;
	}


	public boolean getIsSchemaSpecified() {
	
		// The specified flag counts only for a valid attribute in a schema-aware document.
		if (!(getValidity() == ItemPSVI.VALIDITY_VALID && isSchemaAware())) return false;
	
			// indicates whether the node has a schema specified value
		final int properties = getStateFlags();
		return (properties & 0x80) != 0;
	}
	
	

	/**
	 * when no namespace present, go up to next namespaceURI
	 */
	public String findNamespaceUp() {
		// An AttrImpl starts from its owner node. The loop climbs until a node has a namespace or
		// has no parent, so the result may be null.
		Node myRoot = this;
		if(this instanceof AttrImpl) 
			myRoot = ((AttrImpl)this).getOwnerElementImpl();

		if(myRoot == null) return null;

		while(!(myRoot.getNamespaceURI() != null || myRoot.getParentNode() == null))
			myRoot = myRoot.getParentNode();

		return myRoot.getNamespaceURI();
	}
	

	public XSModel getSchemaModel() {
		return getDocumentNode().getResolver().getSchemaModel(this);
	}

	public Object getActualNormalizedValue() {
		throw new XSException(XSException.NOT_SUPPORTED_ERR, "Unsupported function");
	}
	
	
	public short getActualNormalizedValueType() {
		throw new XSException(XSException.NOT_SUPPORTED_ERR, "Unsupported function");
	}
	
	
	public ShortList getItemValueTypes() {
		throw new XSException(XSException.NOT_SUPPORTED_ERR, "Unsupported function");
	}
	
	
	public int getSchemaTypeCode() {
		// The stored type code is offset by 300, so a stored 17 reads as 317. setSchemaTypeName
		// subtracts the same 300, and both must change together.
		return getTypeNameCode() + 300;
	}
	
	
	public void setSchemaTypeName(String newTypeName) {
		setTypeNameCode(SimpleValue.typeCodeOf(new ExpandedName("", "http://www.w3.org/2001/XMLSchema", newTypeName)) - 300);
	}

	
	public void setValidationState(short newValidity, short validationAttempted, boolean hasIsSpecified, boolean xmlSchemaType, boolean sameNamespace) {
		setStateFlags(computeValidationState(newValidity, validationAttempted, hasIsSpecified, xmlSchemaType, sameNamespace));
	}
	
	
	/**
	 * For example VALID with FULL and a specified value gives 2|8|0x80 = 0x8A. An unknown validity
	 * or attempt value throws MinetraException 100.
	 */
	public int computeValidationState(short newValidity, short validationAttempted, boolean hasIsSpecified, boolean xmlSchemaType, boolean sameNamespace) {
		int newStateFlags = 0;
	
		switch (newValidity) {
			case ItemPSVI.VALIDITY_NOTKNOWN:
				break;
			case ItemPSVI.VALIDITY_INVALID:
				newStateFlags |= 4;
				break;
			case ItemPSVI.VALIDITY_VALID:
				newStateFlags |= 2;
				break;
			default:
				throw new MinetraException(MinetraException.INVALID_PARAMETER, "validity");
		}
		
		switch (validationAttempted) {
			case ItemPSVI.VALIDATION_NONE:
				break;
			case ItemPSVI.VALIDATION_PARTIAL:
				newStateFlags |= 0x10;
				break;
			case ItemPSVI.VALIDATION_FULL:
				newStateFlags |= 8;
				break;
			default:
				throw new MinetraException(MinetraException.INVALID_PARAMETER, "validationAttempted");
		}
		
		if (hasIsSpecified)	newStateFlags |= 0x80;
	
		if (xmlSchemaType) newStateFlags |= 0x20;
	
		if (sameNamespace) newStateFlags |= 0x40;
	
		return newStateFlags;
	}


	/**
	 * Only anonymous members are compared, by primitive name, against the stored built-in type. A
	 * second match makes the choice ambiguous, so the union itself is returned, and it is also
	 * returned when nothing matches.
	 */
	private XSSimpleTypeDefinition findUnionMemberType(XSSimpleTypeDefinition unionType) {

		XSSimpleTypeDefinition foundType = null;
		
		final XSObjectList members = unionType.getMemberTypes();
		final String baseType = TypeInfoImpl.typeNameOf(getSchemaTypeCode());
		
		for(int k = 0; k < members.getLength(); k++) {
			final XSSimpleType member = (XSSimpleType) members.item(k);

			if(member.getName() == null) {
				final String primitiveTypeName = getSimpleTypeName(member);
				
				if(primitiveTypeName != null && primitiveTypeName.equals(baseType))
					if(foundType != null)
						//	more than one type with the given name: 
						//	the schema is ambiguous: return the original type
						return unionType;
					else
						foundType = member;
			}
		}

		//	Return found type
		return foundType != null ? foundType : unionType;
	}


	private boolean isXmlSchemaType() {
		return (getStateFlags() & 0x20) != 0;
	}


	private boolean isSameNamespace() {
		return (getStateFlags() & 0x40) != 0;
	}


	public String getTypeLocalName() {
		
		// Built-in types are decoded from the type code. Otherwise the extended name has the form
		// "namespace local" and is split at the first space, and the anonymous marker reads as
		// null. With no extended name the declared type is used.
		if(isXmlSchemaType()) return TypeInfoImpl.typeNameOf(getSchemaTypeCode());
		
		final String extendedName = getNameBase().stringFor(getExtendedNameCode());
		
		if(extendedName != null) {

			final int indexSpace = extendedName.indexOf(' ');
			String name = indexSpace != -1
			?	extendedName.substring(indexSpace + 1)
			: extendedName;

			if (name.equals("minetra-anonymous"))
				return null;
			else
				return name;

		} else {
			final XSTypeDefinition type = getDeclaredType();
			return type != null ? type.getName() : null;
		}
	}


	public String getTypeNamespace() {
			
		if(isXmlSchemaType()) return "http://www.w3.org/2001/XMLSchema";
	
		final String extendedName = getNameBase().stringFor(getExtendedNameCode());
		
		if(extendedName != null) {
	
			final int indexSpace = extendedName.indexOf(' ');
			// With no space, the same-namespace flag means the type shares the attribute's
			// namespace; without that flag there is no namespace.
			if(indexSpace != -1)
				return extendedName.substring(0, indexSpace);
			else
				return isSameNamespace()
				?	getNamespaceURI()
				: null;

		} else {
			final XSTypeDefinition type = getDeclaredType();
			return type != null ? type.getNamespace(): null;
		}
	}


	/**
	 * The namespace is prepended with one space only when it is non-null and differs from the
	 * attribute's, for example "urn:t price". Readers split at the first space. Anonymous types
	 * store the marker in place of the name.
	 */
	public void setTypeName(String namespaceURI, String typeName, boolean anonymous, boolean sameNamespace) {
		String storedName;
		if(namespaceURI != null && !sameNamespace) {
			final StringBuffer sb = new StringBuffer();
			sb.append(namespaceURI).append(' ').append(anonymous ? "minetra-anonymous" : typeName);
			storedName = new String(sb);
		}
		else {
			storedName = anonymous ? "minetra-anonymous" : typeName;
		}
		setExtendedNameCode(getNameBase().codeFor(storedName, true));
	}


	private boolean isSchemaAware() {
		return !getDocumentNode().getDomConfigInternal().ignoresSchemaInfo();
	}



	/**
	 * A null PSVI changes nothing. The validation flags are written even when there is no type
	 * definition.
	 */
	public void applySchemaInfo(ItemPSVI postSchemaValidationInfo) {
		if(postSchemaValidationInfo != null) {
			XSTypeDefinition typeDef = postSchemaValidationInfo.getTypeDefinition();
			boolean xmlSchemaType = false;
			boolean sameNamespace = false;
	
			if ( typeDef!= null) {
				// For a union, the matched member type is recorded instead.
				if(postSchemaValidationInfo.getMemberTypeDefinition() != null)
					typeDef = postSchemaValidationInfo.getMemberTypeDefinition();
			
				final String primitiveTypeName = getTypeNameOf(typeDef);
				setSchemaTypeName(primitiveTypeName);
			
				final String typeName = typeDef.getName();
				// The type counts as built-in when its own name equals its primitive name, for
				// example decimal. For such a type no extended name is stored.
				xmlSchemaType = typeName != null && typeName.equals(primitiveTypeName);
	
				final String ns = typeDef.getNamespace();
				final String nsu = getNamespaceURI();
				// Null and null count as the same namespace. This is never true for a built-in
				// type.
				sameNamespace = !xmlSchemaType && (ns == null && nsu == null || ns != null && ns.equals(nsu));
	
				if(!xmlSchemaType)
					setTypeName(ns, typeName, typeDef.getAnonymous(), sameNamespace);
			}
			setValidationState(postSchemaValidationInfo.getValidity(), postSchemaValidationInfo.getValidationAttempted(), postSchemaValidationInfo.getIsSchemaSpecified(), xmlSchemaType, sameNamespace);
		}
	}


	public static String getTypeNameOf(final XSTypeDefinition typeDef) {
		if(typeDef instanceof XSComplexTypeDefinition)
			return getComplexTypeName((XSComplexTypeDefinition) typeDef);
		if(typeDef instanceof XSSimpleTypeDefinition)
			return getSimpleTypeName((XSSimpleTypeDefinition) typeDef);
		return null;
	}
	
	
	/**
	 * An item type survives only when the type is outside the XML Schema namespace and has no
	 * primitive type. Otherwise the XML Schema type itself or the primitive type wins.
	 */
	public static String getSimpleTypeName(final XSSimpleTypeDefinition typeDef) {
		XSObject type = null;

		if(typeDef.getItemType() != null)
			type = typeDef.getItemType();
		if(typeDef.getNamespace() != null && typeDef.getNamespace().equals("http://www.w3.org/2001/XMLSchema"))
			type = typeDef;
		else if(typeDef.getPrimitiveType() != null)
			type = typeDef.getPrimitiveType();

		return type != null ? type.getName() : null;
	}
	
	
	public static String getComplexTypeName(final XSComplexTypeDefinition typeDef) {
		// Only simple content has a simple name; every other complex type maps to "anyType".
		if(typeDef.getSimpleType() != null)
			return getSimpleTypeName(typeDef.getSimpleType());
		else
			return "anyType";
	}

	public boolean matchesObject(XSObject object) {
		// Both names and namespaces must match, and null matches only null.
		return (object.getName() != null && object.getName().equals(getLocalName()) ||
			object.getName() == null && getLocalName() == null) &&
			(object.getNamespace() != null && object.getNamespace().equals(getNamespaceURI()) ||
			object.getNamespace() == null && getNamespaceURI() == null);
	}

	/**
	 * Codes are specific to a name base, so each old code is turned back into its string in the
	 * old base and re-encoded in this node's base.
	 */
	public void copyNameCodesFrom(NameTable oldnamebase) {
		final NameTable newnamebase = getNameBase();

		final int oldcode = getOldPrefixCode();
		final String value = oldnamebase.stringFor(oldcode);
		final int newcode = newnamebase.codeFor(value, true);
		setOldPrefixCode(newcode);

		final int oldcode1 = getOldNamespaceCode();
		final String value1 = oldnamebase.stringFor(oldcode1);
		final int newcode1 = newnamebase.codeFor(value1, true);
		setOldNamespaceCode(newcode1);

		final int oldcode2 = getOldLocalNameCode();
		final String value2 = oldnamebase.stringFor(oldcode2);
		final int newcode2 = newnamebase.codeFor(value2, true);
		setOldLocalNameCode(newcode2);

		final int oldcode3 = getOldTypeCode();
		final String value3 = oldnamebase.stringFor(oldcode3);
		final int newcode3 = newnamebase.codeFor(value3, true);
		setOldTypeCode(newcode3);
	}

	public void initialize(MinetraDocument xhivedoc, String namespaceURI, String qualifiedName) {
		
		// The name change is bracketed by beginEdit/endEdit and by the document's before/after
		// hooks, so the hooks see both the old and the new names.
		beginEdit();

		xhivedoc.beforeNameChange(this);

		final NameTable nb = xhivedoc.getNameBase();

		final String localname = getLocalPartOf(qualifiedName);
		final int localcode = nb.codeFor(localname, true);
		setLocalNameCode(localcode);

		final int uricode = nb.codeFor(namespaceURI, true);
		setNamespaceCode(uricode);

		// A name without a colon gives a null prefix; "a:b" gives prefix "a" and local name "b".
		final String prefix = getPrefixOf(qualifiedName);
		final int prefixcode = nb.codeFor(prefix, true);
		setPrefixCode(prefixcode);

		xhivedoc.afterNameChange(this);

		endEdit();
	}

}
