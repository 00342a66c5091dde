/*
 * Presents a stored entity record as a DOM Entity node with a name, public and system ids and a
 * notation, and no node value. Children are tracked by two links held in the record's inherited
 * sibling slots, and the child accessors and attach methods read and write those slots directly.
 * copyInto builds an equivalent entity in another document from the same four strings.
 */
package minetra;

public class EntityNode extends EntityNodeRecord implements org.w3c.dom.Entity {
    
	public  EntityNode(PageHandle page, int slot) {
		super(page, slot);
    }
    
    public static EntityNode create(
			MinetraDocument owner,
			String name,
			String publicId,
			String systemId,
			String notation) {
		// createEntityNode takes systemId before publicId, the reverse of this method's
		// parameter order.
		return createEntityNode(
			owner,
			2,
			3,
			name,
			systemId,
			publicId,
			notation);
	}
    
    public MinetraDocument getOwnerMinetraDocument() {
        return getOwnerDoc();
    }

   	public String getNotationName() {
	   	return getNotation();
   	}
    
    public short getNodeType() {
        return ENTITY_NODE;
    }
    
    public DomNode firstChildNode() {
        return super.getNextSibling();
    }

    public DomNode lastChildNode() {
        return super.getPreviousSibling();
    }

    public DomNode getFirstChildLink() {
        return firstChildNode();
    }

    public DomNode getLastChildLink() {
        return lastChildNode();
    }

    public void attachFirstChild(DomNode newFirst) {
        setNextSibling(newFirst);
    }

    public void attachLastChild(DomNode newLast) {
        setPreviousSibling(newLast);
    }

    /** An entity has no siblings: its sibling slots hold its children. */
    public DomNode getNextSibling() {
        return null;
    }

    public DomNode getPreviousSibling() {
        return null;
    }

    /**
     * Only the first-child link is overwritten; the last-child link is left as it was, so this
     * replaces the head rather than appending after existing children.
     */
    public void addChildNode(DomNode child) {
        setNextSibling(child);
    }

    /**
     * Only the two end links are adjusted: a child that is neither first nor last changes nothing
     * here, and a sole child that is both moves both links to its own neighbours.
     */
    public void removeChildNode(DomNode child) {
        if (child.equals(firstChildNode())) {
            attachFirstChild(child.getNextSibling());
        }
        if (child.equals(lastChildNode())) {
            attachLastChild(child.getPreviousSibling());
        }
    }


	/**
	 * Only name, public id, system id and notation are passed, so this call carries no children
	 * over.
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
		return readNodeName();
	}
	
	/**
	* Get the value of this node
	*/
	public String getNodeValue() {
		return null;
	}
	

	//DOM Level3 methods

	public String getInputEncoding() throws org.w3c.dom.DOMException {
		// The three DOM Level 3 encoding and version queries always throw with NOT_SUPPORTED_ERR.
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


	public DomNode getFirstChild() {
	    return firstChildNode();
	}
	
	
	
}
