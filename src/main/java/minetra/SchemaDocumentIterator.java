/*
 * Yields, one by one, the documents under a schema's library that match the given schema. A DTD
 * matches by doctype public id. Any other schema matches by the schema ids of a document, checked
 * against its own id or the id of any schema importing it directly or through a chain. iterate
 * must be called first: it resets the shared fields, gathers the matching ids into schemaIds, then
 * builds the document walker. hasNext and next both go through findNext, which keeps the found
 * document in current until next hands it out.
 */
package minetra;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * Helper class that allows for retrieval of all documents in
 * a library that directly or indirectly import a given schema.
 */
public class SchemaDocumentIterator implements Iterator {
	
    /**
     * Ids a document may carry to be returned: the target schema's own id first, then the id of
     * each schema that collectIds found importing it, with duplicates kept out by collectIds.
     */
    public Vector<String> schemaIds;
    
    public SchemaDocument schemaDocument;
    public LibraryImpl schemaLibrary;
    public String schemaId;
    /**
     * Copied from isDtd of the target schema; it selects doctype public id matching in findNext
     * and turns off import collection in collectSchemaIds.
     */
    public boolean isDocument;
    /**
     * Document found by findNext but not yet handed out; null means the next lookup must advance
     * the walker.
     */
    public MinetraDocument current = null;
    public TreeWalker walker = null;
	
	public Iterator<? extends MinetraDocumentIf> iterate(SchemaDocument aSchemaDocument) {
		reset(aSchemaDocument);
		collectSchemaIds();
		walker = schemaLibrary.createTreeWalker(schemaLibrary,NodeFilter.SHOW_ALL,new DomASDocumentFilter(),false);
		return this;
    }

	public boolean hasNext() {
		MinetraDocument doc = findNext();
		return (doc!=null);
	}

	/**
	 * Clearing current after the lookup makes the following call advance the walker, whereas
	 * hasNext alone can be repeated without skipping a document.
	 */
	public MinetraDocument nextDocument() {
		MinetraDocument doc = findNext();
		current = null;
		if (doc==null) throw new NoSuchElementException();
		else return doc;
	}

    public Object next() {
	return nextDocument();
    }

	public void remove() {
		throw new UnsupportedOperationException();
	}
	
	private MinetraDocument findNext() {
		if (current!=null) {
			return current;
		}
		while ((current=(MinetraDocument) walker.nextNode()) != null) {
			String id=null;
			// When isDtd is true, documents match by doctype public id. Otherwise they
			// match by any of their schema ids.
			if (isDocument) {
				if (current.getDoctypeNode()!=null) {
					id=current.getDoctypeNode().getPublicId();
					if (id!=null && containsId(id)) {
						return current;
					}
				}
			} else {
				Collection schemaIds = current.getSchemaIds();
				for (Iterator i = schemaIds.iterator(); i.hasNext(); ) {
					if (containsId((String) i.next())) {
						return current;
					}
				}
			}
		}
		return null;
    }

	private class DomASLibraryFilter implements NodeFilter {
		public short acceptNode(Node n) {
			if (n instanceof LibraryImpl) {
				LibraryImpl lib = (LibraryImpl) n;
				
				// Libraries without a local catalog are skipped, not rejected, so the walker still
				// looks at their descendants.
				if (! lib.hasLocalCatalog())		
					return NodeFilter.FILTER_SKIP;
				// A library is accepted if it is the schema's own library or holds no document
				// named after the schema id; a library that holds one is rejected with its whole
				// subtree.
				if ( schemaLibrary.equals( lib ) || lib.getConfiguration().findDocumentByName(schemaId,false) == null )
					return NodeFilter.FILTER_ACCEPT;
				else return NodeFilter.FILTER_REJECT;
			}
			return NodeFilter.FILTER_REJECT;
		}    	
	}

	private class DomASDocumentFilter extends DomASLibraryFilter {
		public short acceptNode(Node n) {			
			if (n instanceof MinetraDocument) {
				return NodeFilter.FILTER_ACCEPT;
			}
			else {
				// Libraries the library filter does not reject become skips, so the walker
				// descends through them but returns only documents; every other node is rejected.
				if (n instanceof LibraryImpl && super.acceptNode(n)!=NodeFilter.FILTER_REJECT) {
					return NodeFilter.FILTER_SKIP;
				}
			}
			return NodeFilter.FILTER_REJECT;
		}
	}	
	
	private void collectSchemaIds() {
		if (schemaIds==null) {
			schemaIds=new Vector<String>();
		}
		schemaIds.addElement(schemaDocument.getSchemaId());
		// Import chains are followed only when isDtd is false. They are searched in
		// schemaLibrary's configuration and in each library the library filter accepts.
		if (!schemaDocument.isDtd()) {
			TreeWalker libraryWalker = schemaLibrary.createTreeWalker(schemaLibrary,NodeFilter.SHOW_ALL,new DomASLibraryFilter(),false);
			collectIds(schemaLibrary.getConfiguration());
			MinetraLibraryIf childLib=null;
			while ((childLib=(MinetraLibraryIf) libraryWalker.nextNode()) != null) {
				collectIds((MinetraCatalog)childLib.getCatalog());										
			}
		}
	}
	
	private boolean importsSchema(SchemaDocument schemaDoc) {
		return importsSchema(schemaDoc, new HashSet<SchemaDocument>());
	}

	private boolean importsSchema(SchemaDocument schemaDoc, Set<SchemaDocument> visited) {
		// The visited set stops the recursion on cyclic imports, since a schema seen before counts
		// as not importing.
		if (!visited.add(schemaDoc)) {
			return false;
		}
		Element docElem=schemaDoc.getRootElement();
		String id=null;		
		for(Node child=docElem.getFirstChild();child!=null;child=child.getNextSibling()) {
			if (child instanceof Element) {
				if ("http://www.w3.org/2001/XMLSchema".equals(child.getNamespaceURI())) {
					Element elem=(Element)child;
					String localName=elem.getLocalName();
					if ("import".equals(localName)) {						
						// The id is what SchemaLocations.lastPathSegment derives from
						// schemaLocation; it is compared with schemaId and then looked up by name
						// in the importing schema's own catalog.
						id=SchemaLocations.lastPathSegment(elem.getAttributeNS(null,"schemaLocation"));
					}
					else {
						if ("include".equals(localName) || "redefine".equals(localName)) {
							id=SchemaLocations.lastPathSegment(elem.getAttributeNS(null,"schemaLocation"));
						}
					}
					if (this.schemaId.equals(id)) {
						return true;
					}
					// found a schema import, look for the referenced document in the current catalog
					SchemaDocument doc = (SchemaDocument)((MinetraCatalog)schemaDoc.getLibraryNode()).findDocumentByName(id,true);
					if (doc != null) {
						// A match anywhere down the chain of imports makes this schema an indirect
						// importer.
						if (importsSchema(doc, visited)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	private void collectIds(MinetraCatalog catalog) {
		for (SchemaDocument schemaDoc = (SchemaDocument)catalog.getFirstChildNode(); 
			schemaDoc != null;
			schemaDoc = (SchemaDocument)schemaDoc.getNextSiblingNode()) {
			if (!schemaDoc.isDtd()) {
				// check whether the schema imports the given schema
				if (importsSchema(schemaDoc)) {
					String newId=schemaDoc.getSchemaId();					
					if (!schemaIds.contains(newId)) {
						// remember id
						schemaIds.addElement(newId);
					}
				}
			}
		}
	}
	
	private boolean containsId(String id) {
		for (Iterator i = schemaIds.iterator(); i.hasNext(); ) {
			if (id.equals(i.next())) {
				return true;
			}
		}
		return false;
	}
	
	private void reset(SchemaDocument aSchemaDocument) {
		if (schemaIds!=null) {
			schemaIds.clear();
		}
		schemaDocument=aSchemaDocument;
		current=null;
        // The schema document's library node is itself asked for its library node, and that outer
        // library is where both walkers start.
        schemaLibrary=aSchemaDocument.getLibraryNode().getLibraryNode();
        schemaId=aSchemaDocument.getSchemaId();
        isDocument=aSchemaDocument.isDtd();
	}
}
