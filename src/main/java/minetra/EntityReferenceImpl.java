/*
 * Stores an entity reference as a record whose content is the referenced entity's name, and
 * exposes its tree links through DomNode link methods that delegate to the record's setters and
 * readers. Clones are made read-only. expandEntities fills the node with deep copies of a matching
 * entity's children.
 */
package minetra;

import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

// Stored entity reference node; its content holds the name of the referenced entity.
public class EntityReferenceImpl extends EntityReferenceRecord implements EntityReference {

    public EntityReferenceImpl(PageHandle pageHandle, int slotNr) {
        super(pageHandle, slotNr);
    }

    public static EntityReferenceImpl createEntityReference (MinetraDocument ownerDoc, String name) {
        // The name becomes the record content that getNodeName returns.
        return create(ownerDoc, 2, 2, name);
    }

    public MinetraDocument getDocumentRef() {
        return getOwnerDocument();
    }

    public MinetraDocument getOwnerMinetraDocument() {
        return getDocumentRef();
    }

    public void attachParent(DomNode parentNode) {
        setParent(parentNode);
    }

    public void attachNext(DomNode nextSiblingNode) {
        setNextSibling(nextSiblingNode);
    }

    public void attachPrevious(DomNode previousSiblingNode) {
        setPreviousSibling(previousSiblingNode);
    }

    public void attachFirstChild(DomNode childNode) {
        setFirstChild(childNode);
    }

    public void attachLastChild(DomNode childNode) {
        setLastChild(childNode);
    }

    public DomNode getParentLink() {
    	return getParent();
    }

    public DomNode getNextLink() {
        return readNextSibling();
    }

    public DomNode getPreviousLink() {
        return readPreviousSibling();
    }

    public DomNode getFirstChildLink() {
    	return readFirstChild();
    }

    public DomNode getLastChildLink() {
    	return getLastChild();
    }

    // Creates an entity reference with the same name in the given document.
    public EntityReferenceImpl cloneFor(MinetraDocument doc) {
        // Only the name is passed to the target document's factory; this node's children are not
        // copied here.
        return doc.newEntityRefWithContent(getNodeName(), false);
    }

    
    public DomNode cloneWithDocument(boolean deep, MinetraDocument doc) {
    	DomNode ref = super.cloneWithDocument(deep, doc);
    	// DOM treats entity reference nodes and their subtrees as read-only, so the clone is
    	// marked that way after the base copy.
    	ref.setReadOnly(true);
    	return ref;
    }

    /**
     * Returns the name of the referenced entity, which is stored as this
     * node's content.
     */
    public String getNodeName() {
        return getContent();
    }

    public String getNodeValue() {
        // DOM defines a null node value for entity reference nodes.
        return null;
    }

    public short getNodeType() {
        return Node.ENTITY_REFERENCE_NODE;
    }

    public DomNode replaceWith(DomNode newReference) {
        // A null replacement is ignored and the base replaceWith is not called.
        if (newReference == null)
            return null;
        return super.replaceWith(newReference);
    }
    
    public String getEntityValue(){
    	// A value is returned only when there is exactly one child and it is Text. For example, a
    	// single text "x" gives "x", while text followed by an element, or no children at all,
    	// gives null.
    	Node child = getFirstChildLink();
    	if(child instanceof Text && child.getNextSibling() == null){
    		return ((Text)child).getData();
    	}
    	return null;    	
    }
    
    public void expandEntities(NamedNodeMap entities)
    {
    	// Looks up the entity by this reference's name and appends deep copies of its children in
    	// order. Existing children are kept, so calling this twice duplicates the content. A null
    	// map or an unknown name leaves the node unchanged.
    	if(entities != null){
    		EntityNode entity = (EntityNode)entities.getNamedItem(getNodeName());
    		if(entity != null){
    			DomNode entityChild = entity.firstChildNode();
    			while(entityChild != null){
    				DomNode clone = entityChild.copyNode(true);
    				appendChild(clone);
    				entityChild = entityChild.getNextLink();
    			}
    		}
    	}
    }
    
    public DomNode importTo(MinetraDocument newOwner){
    	// Importing creates a fresh reference by name in the new owner, as cloneFor does.
    	return cloneFor(newOwner);
    }

	/**
	 * The DOM getters delegate to the link accessors above.
	 */
	public DomNode getNextSibling() {
		return getNextLink();
	}

	public DomNode getPreviousSibling() {
		return getPreviousLink();
	}
	
	public DomNode getFirstChild(){
		return getFirstChildLink();
	}
}
