package minetra;

import com.minetra.dom.interfaces.MinetraDocumentIf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Finds the documents that use an abstract schema (a DTD or XML Schema document of a catalog):
 * the documents, in the catalog's library and the libraries below it, whose bound schemas
 * include it.
 */
public class DocumentUsageFinder {

    public Iterator<MinetraDocumentIf> iterate(SchemaDocument schema) {
        List<MinetraDocumentIf> result = new ArrayList<MinetraDocumentIf>();
        LibraryImpl catalog = schema.getLibraryNode();
        LibraryImpl library = catalog == null ? null : catalog.getOwnerLibrary();
        if (library != null) {
            collect(library, schema, result);
        }
        return result.iterator();
    }

    private void collect(LibraryImpl library, SchemaDocument schema, List<MinetraDocumentIf> result) {
        for (DomNode child = library.getFirstChildNode(); child != null; child = child.getNextSiblingNode()) {
            if (child instanceof SchemaDocument || child instanceof MinetraCatalog) {
                continue;
            }
            if (child instanceof MinetraDocument) {
                if (MinetraDocument.getSchemas((MinetraDocument) child).contains(schema)) {
                    result.add((MinetraDocument) child);
                }
            } else if (child instanceof LibraryImpl) {
                collect((LibraryImpl) child, schema, result);
            }
        }
    }
}
