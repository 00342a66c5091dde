/*
 * Backs the DOM implementation interfaces with a session that is fixed at construction. New
 * documents are temporary documents of that session, and the session's database also supplies the
 * catalog. Feature queries are answered by LibraryImpl. The load and save factory methods return
 * new parser, serializer, input and output objects.
 */
package minetra;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSSerializer;

public class DOMImplementationImpl implements ExtendedDOMImplementation {

  private final AbstractSession session;

  public DOMImplementationImpl(AbstractSession session) {
    this.session = session;
  }

  public boolean hasFeature(String feature, String version) {
    return LibraryImpl.isSupportedFeature(feature, version, false);
  }

  public DocumentType createDocumentType(String qualifiedName, String publicId, String systemId)
      throws DOMException {
    AbstractNodeDocument.checkQualifiedName(qualifiedName, true);
    return DocumentTypeImpl.create(qualifiedName, publicId, systemId);
  }

  public Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype) throws DOMException {
    MinetraDocument newDoc = (MinetraDocument) session.createTemporaryDocument();
    // The doctype is added before any document element exists.
    if (doctype != null)
      newDoc.insertDoctype(doctype);
    // A null qualified name gives a document with no document element.
    if (qualifiedName != null)
      newDoc.appendChild(newDoc.createElementNodeNS(namespaceURI, qualifiedName));
    return newDoc;
  }

  public Object getFeature(String feature, String version) {
    // The third argument is true here and false in hasFeature; for a supported feature this same
    // object is returned.
    if (LibraryImpl.isSupportedFeature(feature, version, true))
      return this;
    return null;
  }

  public LSParser createLSParser(short mode, String schemaType) throws DOMException {
    // checkMode is called with the mode and schema type before the parser is built.
    LibraryImpl.checkMode(mode, schemaType);
    return new DomLsParser(this, schemaType);
  }

  public LSSerializer createLSSerializer() {
    return new LsSerializerImpl();
  }

  public LSInput createLSInput() {
    return new DomInputSource();
  }

  public LSOutput createLSOutput() {
    return new OutputDestination();
  }

  public MinetraCatalog getCatalog() {
    DatabaseNode database = session.getDatabaseRef();
    // Without a database reference there is no catalog, and null is returned.
    return database == null ? null : database.getRootLibrary().getCatalog();
  }

}
