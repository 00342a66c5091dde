package minetra;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class InsertAppendOperation extends PagedRecord
{
	public InsertAppendOperation( PageHandle file, int pos )
    {
		super(file,pos);
	}

	public static InsertAppendOperation create( MinetraDocument doc, DomNode node, DomNode referenceNode ) {
		// node's path becomes the target, whose parent receives the insert. referenceNode becomes
		// the node to insert, as toNode reads them back.
		InsertAppendOperation operation = create( doc, 3, createReference(node) ) ;
		operation.setReference( referenceNode );
		return operation;
	}

	public org.w3c.dom.Node toNode( org.w3c.dom.Document document ) {
		Node nodeToAppend = createNode(document,getReference());
		org.w3c.dom.Node insertAt = selectNode(getTarget(),document);
		// oldChild is null when insertAt has no children. DOM insertBefore with a null reference
		// then appends, so the new node becomes the only child.
		org.w3c.dom.Node oldChild = insertAt.getFirstChild();

		//insert the new Node as first child and return it
		return insertAt.insertBefore( nodeToAppend, oldChild );
	}

	public SlotOperation readFrom(BinaryInput in) throws java.io.IOException {
		return deserialize18(in);
	}

	/** The node this operation inserts. */
	public DomNode getInsertedNode() {
		return getReference();
	}

	/** The key of the place of the insert (its parent receives the node). */
	public String getTarget() {
		return getString();
	}

	public static String createReference(DomNode node) {
		return toTargetKey(node);
	}

	/** The node to insert, as a node of the document the operation is applied to. */
	public Node createNode(Document document, DomNode node) {
		return toDomNode(document, node);
	}

	public static Node selectNode(String key, Document document) {
		return resolvePath(key.substring(0, key.lastIndexOf('/')), document);
	}

	public String toString() {
		StringBuffer result=new StringBuffer();
		result.append("\n******** InsertAppend EditOperation **********");
		result.append("\nNode to be appended         : "+getReference());
		result.append("\nAs first child of this node : "+getTarget());
		result.append("\n**********************************************");
		return new String(result);
	}

    public SlotOperation attach(MinetraDocument doc) {
		// The copy keeps the same target and operation kind. The inserted node is copied into doc
		// rather than shared.
		InsertAppendOperation op = create(doc, 3, getTarget());
		DomNode copy = doc.importChild(getReference());
		copy.prepareCopy();
		copy.unregisterFromLibrary();
		op.setReference(copy);
		return op;
    }
}
