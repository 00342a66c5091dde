package minetra;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** Record of an insert after node edit operation. */
public class InsertAfterOperation extends InsertAfterRecord {
	/**
	 * Edit record that places a node directly after a target node.
	 */
	public InsertAfterOperation(PageHandle p, int s) {super(p,s);}
	public static InsertAfterOperation createInsertAfter(MinetraDocument d, DomNode ref, DomNode n) {			
		InsertAfterOperation ia = (InsertAfterOperation)create(d, 2, toTargetKey(ref));
		ia.setReference(n);
		return ia;
	}
	public Node toNode(org.w3c.dom.Document d) {
		Node toBeInserted = materialize(d,getReference());
		Node after = resolveTarget(getTargetKey(),d);
		Node parent = after.getParentNode();
		Node result;				
		
		// DOM has no insertAfter. Inserting before the next sibling, or appending when the target
		// is last, gives the same position.
		if (after.getNextSibling() == null)
			result = parent.appendChild(toBeInserted);
		else
			result = parent.insertBefore(toBeInserted,after.getNextSibling());
		return result;
		
	}
	
	/**
	 * Builds a new record in d with the same target key, pointing at a copy of the reference
	 * imported into d.
	 */
	public SlotOperation attach(MinetraDocument d) {
		InsertAfterOperation op = (InsertAfterOperation)create(d, 2, getTargetKey());	
		DomNode imported = d.importChild(getReference());
		imported.prepareCopy();		
		imported.unregisterFromLibrary();
		op.setReference(imported);
		return op;
	}
	
	public SlotOperation readFrom(BinaryInput deserializer) throws java.io.IOException {
		return deserializeInsertAfterOperation(deserializer);
	}

	/** The node this operation inserts. */
	public DomNode getReference() {
		return getInsertedNode();
	}

	/** The key of the place of the insert (after the node before it). */
	public String getTargetKey() {
		return getString();
	}

	/** The node to insert, as a node of the document the operation is applied to. */
	public Node materialize(Document d, DomNode node) {
		return toDomNode(d, node);
	}

	public String toString() {
	StringBuffer buf = new StringBuffer();
	buf.append("\n******** InsertAfter EditOperation ***********");
	buf.append("\nNode to be inserted         : " + getReference());
	buf.append("\nAfter this node             : " + getTargetKey());	
	buf.append("\n**********************************************");
	return new String(buf);
    }
}
