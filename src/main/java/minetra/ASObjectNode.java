package minetra;

import org.w3c.dom.Node;
import org.w3c.dom.as.ASException;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.ASObject;

/**
 * The unified base class for a hierarchy of classes implementing the
 * different types of AS objects. 
 **/
public abstract class ASObjectNode extends SchemaHelper implements ASObject {

    /** 
     * The type of this schema object.
     */
    private short type = -1;

    /** 
     * Returns the name of this object.
     */
    public abstract String getObjectName();


    /**
     * setLocalName writes through this method.
     */
    public abstract void setObjectName(String name);


 /**
  * Create a new <code>ASObject</code>.
  * @param dtdTypeNr The node (and ASObject) type
  * @param related the node that is associated with this object
  * @param aOwnerDocument the document owner of the current object
  * @param inSubsetOnly whether or not this object can only contain internal
  *                     schema information
  */
    public ASObjectNode(short dtdTypeNr,
			Node related, 
			MinetraDocument aOwnerDocument, boolean inSubsetOnly) {
    
	super(related, aOwnerDocument, inSubsetOnly);
	type = dtdTypeNr;
    }


 /**
  * Get the type of this object. The following types for the ASObject are 
  * defined: <ul>
  * <li><CODE>ASModel</CODE></LI> 
  * <LI><CODE>ElementDeclaration</CODE></LI>
  * <LI><CODE>AttributeDeclaration</CODE></LI> 
  * <LI><CODE>NotationDeclaration</CODE></LI> 
  * <LI><CODE>ExternalEntityDeclaration</CODE></LI> 
  * <LI><CODE>ContentModel</CODE></LI>
  * </ul>
  * @return the type of this ASObject
  */
    public short getASObjectType() {

	return type;
    }


    /**
     * Builds a new ASModelImpl around the document element on every call, so two calls never
     * return the same object.
     */
    public ASModel getOwnerASModel()
    {
	return new ASModelImpl(getDocumentElement(), getOwnerDocument(),
			       internalSubsetOnly);
    }


    /**
     * Clones the related DOM node, deep or shallow as asked, and wraps the copy in a new object of
     * the class for this object's type code 1 to 6. The copy shares the owner document and
     * internal-subset flag; any other code throws ASException 5000.
     */
    public ASObject cloneASObject(boolean deep) {

	Node related = getRelatedNode().cloneNode(deep);
	ASObject rest = null;

	switch (getASObjectType()) {
	case 1: 
  	    rest = new ElementDeclImpl(related, getOwnerDocument(),
				       internalSubsetOnly);
	    break;
	case 2: 
 	    rest = new DtdAttributeDecl(related, getOwnerDocument(), 
					internalSubsetOnly);
	    break;
	case 3: 
   	    rest = new NotationDeclaration(related, getOwnerDocument(), 
					    internalSubsetOnly);
	    break;
	case 4: 
	    rest = new ExtEntityDecl(related, getOwnerDocument(),
				     internalSubsetOnly);
	    break;
	case 5: 
	    rest = new SchemaContentModel(related, getOwnerDocument(),
				    internalSubsetOnly);
	    break;
	case 6:  
	    rest = new ASModelImpl(related, getOwnerDocument(),
				   internalSubsetOnly);
	    break;
	default:
	    throw new ASException((short) 5000,
				  "Unknown ASObject type");
	}
	return rest;
    }


    /*
     *  AS objects have no namespaces: prefix and namespace URI are always
     *  null and their setters do nothing.
     */
    public String getPrefix() {
	return null;
    }


    public void setPrefix(java.lang.String prefix) {
    }


    /**
     * Local name and object name are the same value.
     */
    public String getLocalName() {
	return getObjectName();
    }

    /* (non-Javadoc)
     * @see org.w3c.dom.as.ASObject#setLocalName(java.lang.String)
     */
    public void setLocalName(String localName) {
        setObjectName(localName);
    }
    

    public String getNamespaceURI() {
	return null;
    }


    /* (non-Javadoc)
     * @see org.w3c.dom.as.ASObject#setNamespaceURI(java.lang.String)
     */
    public void setNamespaceURI(String namespaceURI) {
    }


}
