package minetra;

public class EntityNode extends AbstractDocumentType2 implements org.w3c.dom.Entity {
    
	public  EntityNode(PageHandle page, int slot) {
		super(page, slot);
    }
    
    public static EntityNode create(
			MinetraDocument owner,
			String name,
			String publicId,
			String systemId,
			String notation) {
		// createDocumentType takes systemId before publicId, the reverse of this method's
		// parameter order.
		return createDocumentType(
			owner,
			2,
			3,
			name,
			systemId,
			publicId,
			notation);
	}
    
    public MinetraDocument getOwnerMinetraDocument() {
        return getOwner();
    }

   	public String getNotationName() {
	   	return getNotation();
   	}
    
    public short getNodeType() {
        return ENTITY_NODE;
    }
    
    /**
     * Children live in this node's linked sibling slots. The first child is the linked next
     * sibling and the last child is the linked previous sibling.
     */
    public DomNode firstChildNode() {
        return getLinkedNextSibling();
    }

    public DomNode lastChildNode() {
        return getLinkedPreviousSibling();
    }

    public void addChildNode(DomNode child) {
        setNextSibling(child);
    }

    public void removeChildNode(DomNode child) {
        setPreviousSibling(child);
    }


	/**
	 * Creates a new entity in doc with the same name, public and system ids and notation. Children
	 * are not copied.
	 */
	public EntityNode copyInto(MinetraDocument doc) {
	   	return doc.newEntity(
			getNodeName(),
		    getPublicId(),
		  	getSystemId(),
		  	getNotationName());
	}


	//org.w3c.dom.Node overrides
	
	/**
	* Get the name of this node
	*/
	public String getNodeName() {
		return getName4();
	}
	
	/**
	* Get the value of this node
	*/
	public String getNodeValue() {
		// DOM defines nodeValue as null for Entity nodes.
		return null;
	}
	

	//DOM Level3 methods

	public String getInputEncoding() throws org.w3c.dom.DOMException {
		// DOM Level 3 entity properties always throw NOT_SUPPORTED_ERR.
		throw new MinetraDomException(
			org.w3c.dom.DOMException.NOT_SUPPORTED_ERR,"DOM Level III currently not supported");
	}

	
	public String getXmlEncoding() throws org.w3c.dom.DOMException  {
		throw new MinetraDomException(
			org.w3c.dom.DOMException.NOT_SUPPORTED_ERR,"DOM Level III currently not supported");
	}

	public String getXmlVersion() throws org.w3c.dom.DOMException {
		throw new MinetraDomException(
			org.w3c.dom.DOMException.NOT_SUPPORTED_ERR,"DOM Level III currently not supported");
	}


	/**
	 * Goes through firstChildNode, so DOM callers see the same linked child.
	 */
	public org.w3c.dom.Node getFirstChild() {
	    return firstChildNode();
	}
	
	
	
}
