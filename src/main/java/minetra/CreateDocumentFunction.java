/*
 * Implements a two-argument query function that schedules storing a document node under a URI.
 * combine checks that the first argument is exactly one value and the second exactly one document
 * node. It then picks the target library: the context document itself, or the library that holds
 * it. The insert is not done during evaluation. It is registered with the context as an
 * InsertDocumentModification, whose execute later resolves the path, rejects an existing name,
 * copies the document and appends the copy.
 */
package minetra;

import com.minetra.error.MinetraException;

import org.w3c.dom.Node;

public class CreateDocumentFunction extends Function
{
	public CreateDocumentFunction() {
	}
	
	public SequenceResult combine(QueryContext context, SequenceResult[] res) {
        AbstractNodeDocument parent = context.getContextDocument();
		XPathValue uriVal = res[0].nextValue();
        if(uriVal == null)
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "First argument to minetra:create-document() (URI parameter) non existant.");
		// A second value in the URI sequence is an error, so the first argument must be a
		// singleton.
		if(res[0].nextValue() != null)
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "First argument to minetra:create-document() (URI parameter) must be exactly one value.");

		XPathValue content = res[1].nextValue();
        // The || order means the extra nextValue on res[1] is consumed only after a single
        // document node was found.
        if (content == null || content.getNodeType() != Node.DOCUMENT_NODE || res[1].nextValue() != null)
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Second argument to minetra:create-document() must be exactly one document node.");

        MinetraDocument docContent = (MinetraDocument)content.asInternalNode();
        String uri = uriVal.asString();
		LibraryImpl parentDir;
        // 201: library node
        if (parent.getNodeType() == 201)
            parentDir = (LibraryImpl) parent; 
        else
            parentDir = parent.getLibraryNode();
        // Only the pending change is recorded here; the function itself yields a single null
        // value.
        context.addModification(new InsertDocumentModification(parentDir, uri, docContent));
        return new SingleValueResult(null);
    }
	
	public boolean acceptsArgCount(int argc) { return argc==2; }
	public SequenceTypeInfo getSignature() {
		return SequenceTypeInfo.ANY;
	}
	
	class InsertDocumentModification implements Executable {
		private LibraryImpl parent;
		private final String path;
		private final MinetraDocument document;
		
		public InsertDocumentModification(LibraryImpl parent, String path, MinetraDocument doc)
		{
			this.parent = parent;
			this.path = path;
			this.document = doc;
		}
		
		public void execute() {
			String filename;
			int slashIndex = path.lastIndexOf("/");
			if (slashIndex != -1) {
				// Example: path "a/b/doc.xml" gets or creates library "a/b" below parent, with
				// creation enabled, and files the document as "doc.xml". The parent field is
				// reassigned so the later steps use that nested library.
				parent = CreateLibraryFunction.getOrCreateLibrary(parent, path.substring(0, slashIndex), true);
				filename = path.substring(slashIndex + 1);
			}
			else {
				filename = path;
			}
			// A name already present in the target library aborts execute before anything is
			// appended.
			if (parent.findChildByName(filename) != null) {
				throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "minetra:create-document(): A document with the URI " + path + " already exists!");
			}
			// The document argument is deep-copied into the parent library, and only the copy is
			// renamed and appended.
			MinetraDocument importedDocument = (MinetraDocument) parent.copyNode((Node) document, true);
			importedDocument.setName(filename);
			parent.appendChild(importedDocument);
		}
	}
}
