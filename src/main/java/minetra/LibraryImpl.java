package minetra;

import com.rc.retroweaver.runtime.Autobox;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraGrammarPoolIf;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraCatalogIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.XMLConstants;

import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.DOMImplementationAS;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A library node that holds documents, blobs and child libraries.
 */
public class LibraryImpl extends PersistentNode implements MinetraLibraryIf, ExtendedDOMImplementation, DOMImplementationAS {

  public static final HashSet<String> supportedFeatures = new HashSet<String>();

  static {
    supportedFeatures.add("core");
    supportedFeatures.add("xml");
    supportedFeatures.add("traversal");
    supportedFeatures.add("ls");
  }

  public LibraryImpl(PageHandle page, int slot) {
    super(page, slot);
  }

  public static LibraryImpl load(PageHandle page, int slot) {
    return (LibraryImpl) forSlot(page, slot);
  }

  public static LibraryImpl create(AbstractSegment segment, DatabaseNode ownerDatabase, LibraryImpl ownerLibrary, long id, int options) {
    LibraryImpl lib = create(segment, false, 2, 9, id, options);

    lib.setDatabase(ownerDatabase);
    lib.setOwnerDomLibrary(ownerLibrary);
    lib.initNamebase(ownerLibrary, false);
    return lib;
  }

  /**
   * Uses the child segment when an id is set, and this node's own segment otherwise.
   */
  public AbstractSegment getChildSegment() {
    String id = getChildSegmentId();
    if (id == null) {
      return findSegment();
    } else {
      DatabaseNode dbRef = getDatabase();
      AbstractSegment childSegment;

      childSegment = dbRef.findSegment(id, false);
      return childSegment;
    }
  }

  public void setNamebase(NameTable namebase) {
    setNameBase(namebase);
  }

  /** The name table of the library, which its documents share when they lock with it. */
  public NameTable readNamebase() {
    return getNameBase();
  }

  /** Removes and deletes the children of the library; a child library deletes its own children. */
  private void releaseChildren() {
    for (DomNode child = getFirstChildLink(); child != null; child = getFirstChildLink()) {
      removeChild(child);
      child.delete();
    }
  }

  /**
   * Clears the local catalog, version spaces and children before the library's own record is
   * deleted.
   */
  public void delete() {
    deleteLocalCatalog();
    clearVersionSpaces();
    releaseChildren();
    super.delete();
  }

  public void clearVersionSpaces() {
    // Removing through the iterator drops each version space from this library's list.
    for (Iterator itr = getVersionSpaces(); itr.hasNext();) {
      itr.next();
      itr.remove();
    }
  }

  /**
   * Creates a new document in this library.
   */
  public MinetraDocument createPlainDocument() {
    // When option flag 4 is set on the library, new documents get options 0; otherwise they get
    // options 1.
    int options = BitFlags.hasFlags(getOptions(), 4) ?
        0 :
        1;
    MinetraDocument document = MinetraDocument.create(getChildSegment(), this, nextNodeId(), options);
    addDocument(document);
    return document;
  }

  public MinetraDocument createPsviDocument() {
    MinetraDocument document = createPlainDocument();
    DomConfig config = document.getDomConfigInternal();
    // The PSVI parameter is set on the document's configuration after it has been created and
    // registered.
    config.setParameter("minetra-psvi", Autobox.valueOf(true));
    return document;
  }

  public void addDocument(MinetraDocument document) {
    registerNode((AbstractLibraryNode) document);
  }

  private void validateChild(Node newChild) {
    if (!(newChild instanceof AbstractLibraryNode)) {
      throw new MinetraDomException(DOMException.HIERARCHY_REQUEST_ERR, "Libraries can only contain children implementing MinetraLibraryChildIf.");
    }

    AbstractLibraryNode newLibraryChild = (AbstractLibraryNode) newChild;
    String name = newLibraryChild.getName();

    if (name != null) {
      Node node = findChildByName(name);

      // A name clash is ignored when the existing holder is the node being inserted, so moving a
      // child within the same library passes.
      if (node != null && !node.equals(newLibraryChild)) {
        throw new MinetraException(MinetraException.NAME_ALREADY_EXISTS, name);
      }
    }
    // Opens a modification that registerChild closes. appendChild and insertBefore call the two
    // methods around the super call, so they must stay paired in that order.
    beginUpdate();
  }

  private void registerChild(Node newChild) {
    AbstractLibraryNode newLibraryChild = (AbstractLibraryNode) newChild;
    String name = newLibraryChild.getName();

    if (name != null) {
      updateNameIndex(null, name, newLibraryChild);
    }
    updateIdIndex(newLibraryChild, true);
    endUpdate();
  }

  public boolean hasFeature(String feature, String version) {
    return isSupportedFeature(feature, version, false);
  }

  /**
   * Static feature check; when forCastingImpl is set, "validation" is reported as unsupported.
   */
  public static boolean isSupportedFeature(String feature, String version, boolean forCastingImpl) {
    if (feature == null) {
      return false;
    }

    // Feature names match case-insensitively and may carry one leading "+". For example, "+LS"
    // becomes "ls".
    feature = feature.toLowerCase();

    if (feature.startsWith("+")) {
      feature = feature.substring(1);
    }

    // A null or empty version matches any version. A non-numeric version fails, and numbers above
    // 3.0 fail. For example, "3.0" passes and "3.1" does not.
    if ((version != null) && (version.length() != 0)) {
      double versionValue = 0.0;

      try {
        versionValue = Double.valueOf(version).doubleValue();
      } catch (NumberFormatException e) {
        return false;
      }

      if (versionValue > 3.0) {
        return false;
      }
    }

    // Special handling for forCastingImpl
    if (forCastingImpl) {
      if (feature.equals("validation")) return false;
    }

    return supportedFeatures.contains(feature);
  }

  public MinetraDocument createDocumentImpl(String namespaceURI, String qualifiedName, DocumentType documentType, boolean psvi) throws DOMException {

    if (qualifiedName != null) {
      checkQualifiedName(qualifiedName, true);
      checkNamespace(namespaceURI, qualifiedName);
    }

    // WRONG_DOCUMENT_ERR: raised if the given document type is already used with another document
    if (documentType != null && documentType.getOwnerDocument() != null) {
      throw new MinetraDomException(DOMException.WRONG_DOCUMENT_ERR, "document type already used");
    }

    MinetraDocument document;
    if (psvi) {
      document = createPsviDocument();
    } else {
      document = createPlainDocument();
    }

    // The document element is appended before the doctype is inserted.
    if (qualifiedName != null) {
      Element element = document.createElementNodeNS(namespaceURI, qualifiedName);
      document.appendChild(element);
    }
    document.insertDoctype(documentType);
    return document;
  }

  /*----------------------------- DOM 2 ------------------------------------------*/
  public MinetraDocument newDocument(String namespaceURI, String qualifiedName, DocumentType documentType) throws DOMException {
    return createDocumentImpl(namespaceURI, qualifiedName, documentType, false);
  }

  public MinetraDocument createPsviDocument(String namespaceURI, String qualifiedName, DocumentType documentType) throws DOMException {
    return createDocumentImpl(namespaceURI, qualifiedName, documentType, true);
  }

  public Node appendChild(Node newChild) throws DOMException {
    validateChild(newChild);

    Node retval = super.appendChild(newChild);
    registerChild(newChild);
    return retval;
  }

  public DomNode getFirstChildNode() {
    return getFirstChildLink();
  }

  public DomNode getLastChildNode() {
    return getLastChildLink();
  }

  public String getLocalName() {
    return "#library";
  }

  public String getNamespaceURI() {
    return null;
  }

  public String getNodeName() {
    return "#library";
  }

  public String getNodeValue() {
    return getName();
  }

  public short getNodeType() {
    // 201 is the node type that copyNode, updateNamebase and adoptChildNode treat as a library;
    // 203 is treated as a blob.
    return 201;
  }

  public String getPrefix() {
    return null;
  }

  public Node insertBefore(Node newChild, Node refChild) throws DOMException {
    validateChild(newChild);

    Node retval = super.insertBefore(newChild, refChild);
    registerChild(newChild);
    return retval;
  }

  public Node removeChild(Node oldChild) {
    beginUpdate();

    Node retval = super.removeChild(oldChild);

    AbstractLibraryNode oldLibraryChild = (AbstractLibraryNode) oldChild;
    detachChild(oldLibraryChild);
    String name = oldLibraryChild.getName();

    if (name != null) {
      updateNameIndex(name, null, oldLibraryChild);
    }
    updateIdIndex(oldLibraryChild, false);

    endUpdate();
    return retval;
  }

  public void unlinkChild(DomNode oldChild) {
    super.unlinkChild(oldChild);
    BalancedTreeNode ltnode = ((AbstractLibraryNode) oldChild).getReferenceHandle();
    ltnode.unlink();
  }

  public void linkChild(DomNode newChild, DomNode previousChild, DomNode nextChild) {
    super.linkChild(newChild, previousChild, nextChild);
    attachChild(newChild);
    BalancedTreeNode ltnode = ((AbstractLibraryNode) newChild).getReferenceHandle();

    if (previousChild == null) {
      if (nextChild != null) {
        ltnode.insertBetween(null, ((AbstractLibraryNode) nextChild).getReferenceHandle());
      }
    } else {
      ltnode.insertBetween(((AbstractLibraryNode) previousChild).getReferenceHandle(), null);
    }
  }

  public int compareNodeOrder(DomNode first, DomNode second) {
    if (first.equals(second)) {
      return 0;
    }

    Node firstParent = first.getParentLink();
    if (firstParent == null) {
      Node secondParent = second.getParentLink();
      if (secondParent == null) {
        // both nodes are library children, which all have an id
        long firstId = ((MinetraLibraryChildIf) first).getId();
        long secondId = ((MinetraLibraryChildIf) second).getId();
        // Parentless library children are ordered by id, lower id first. Identical nodes have
        // already returned 0 above.
        return (firstId < secondId) ? -1 : 1;
      } else {
        // second has a parent and first does not, so first is ordered later
        return 1;
      }
    } else {
      Node secondParent = second.getParentLink();
      if (secondParent == null) {
        // second had no parent, while first did have, so first is earlier
        return -1;
      } else {
        // both nodes are children; compare their reference handles
        BalancedTreeNode firstRef = ((AbstractLibraryNode) first).getReferenceHandle();
        BalancedTreeNode secondRef = ((AbstractLibraryNode) second).getReferenceHandle();
        return BalancedTreeNode.compareDocumentOrder(firstRef, secondRef);
      }
    }
  }

  public DomNode copyToDocument(MinetraDocument document) {
    throw new UnsupportedOperationException("Cloning of libraries is not supported");
  }

  public void attachChild(DomNode child) {
    unregisterNode((AbstractLibraryNode) child);
  }

  public void detachChild(DomNode child) {
    registerNode((AbstractLibraryNode) child);
  }

  public void checkOwner(DomNode node) {
    // A null node passes; otherwise its owner library must be this one.
    if ((node != null) && (!equals((((MinetraLibraryChildIf) node).getOwnerLibrary())))) {
      throw new MinetraDomException(DOMException.WRONG_DOCUMENT_ERR, "LibraryChild owner mismatch child and parent");
    }
  }

  /**
   * Returns the next free id for a child of this library.
   */
  public long nextNodeId() {
    // Hands out the stored value and then advances it. For example, with lastId 7 this returns 7
    // and stores 8, so ids from this method are not repeated within the library.
    long lastId = getLastId();
    writeLastId(lastId + 1);
    return lastId;
  }

  /**
   * creates an empty child library
   * @return the created library
   */
  public LibraryImpl createChildLibrary() {
    return createChildLibraryWithOptions(0);
  }

  /**
   * actually create a child library
   * @param options which page descriptor options to pass on while creating
   */
  public LibraryImpl createChildLibraryWithOptions(int options) {

    LibraryImpl library = create(getChildSegment(), getDatabase(), this, nextNodeId(), options);

    registerNode((AbstractLibraryNode) library);
    // Every new child library gets its own name index, which getChildByName and updateNameIndex
    // use.
    library.getIndexList().addLibraryNameIndex("Library Name Index");

    return library;
  }

  /**
   * Children overloading
   * @return the number of children
   */
  public int getNumChildren() {
    return getChildCount();
  }

  /**
   * @return the child if found, null otherwise
   */
  public AbstractLibraryNode getChildById(long id, int lockType) {
    NodeIndexList indexList = getIndexList();
    IndexBase idIndex;
    // The id index is used when it exists, and lockType only matters on that path. Otherwise this
    // scans the children linearly and applies no lock.
    if (indexList != null && (idIndex = (IndexBase) indexList.getLibraryIdIndex()) != null) {
      return (AbstractLibraryNode) idIndex.getNodeForKey(new Long(id), lockType);
    }

    AbstractLibraryNode libraryChild;
    Node pointer = getFirstChildNode();

    while (pointer != null) {
      libraryChild = (AbstractLibraryNode) pointer;

      if (libraryChild.getId() == id) {
        return libraryChild;
      }
      pointer = pointer.getNextSibling();
    }
    return null;
  }

  /**
   * @return the child if found, null otherwise
   */
  public AbstractLibraryNode findChildById(long id) {
    return getChildById(id, 0);
  }

  /**
   * @return the child if found, null otherwise
   */
  public AbstractLibraryNode getChildByName(String name, int lockType) {
    NodeIndexList indexList = getIndexList();
    IndexBase namesIndex;
    // Same as getChildById: the name index wins when present. Without it, a null name returns null
    // without scanning.
    if (indexList != null && (namesIndex = (IndexBase) indexList.getLibraryNameIndex()) != null) {
      return (AbstractLibraryNode) namesIndex.getNodeForKey(name, lockType);
    }

    AbstractLibraryNode libraryChild;

    if (name != null) {

      DomNode pointer = getFirstChildNode();
      while (pointer != null) {
        libraryChild = (AbstractLibraryNode) pointer;
        if (name.equals(libraryChild.getName())) {
          return libraryChild;
        }
        pointer = pointer.getNextSiblingNode();
      }
    }
    return null;
  }

  /**
   * @return the child if found, null otherwise
   */
  public AbstractLibraryNode findChildByName(String name) {
    return getChildByName(name, 0);
  }

  /**
   * @return the database of this library
   */
  public DatabaseNode getDatabase() {
    return super.getDatabase();
  }

  /**
   * if the library has a local schemas catalog we return it, otherwise we ask our parent library
   * for the catalog.
   *
   * @return the catalog for this library
   */
  public MinetraCatalog getConfiguration() {
    MinetraCatalog catalog = getLocalCatalog();

    if (catalog != null) {
      return catalog;
    } else {
      // Climbs parent libraries until one has a local catalog.
      return getLibraryNode().getConfiguration();
    }
  }

  public boolean hasLocalCatalog() {
    return getLocalCatalog() != null;
  }

  public void addLocalCatalog() {
    if (!hasLocalCatalog()) {
      MinetraCatalog catalog = MinetraCatalog.create(getChildSegment(), this, 1);
      setLocalCatalog(catalog);

      catalog.setOwnerDomLibrary(this);
      catalog.getIndexList().addLibraryNameIndex("Library Name Index", 0);
    } else {
      throw new MinetraException(MinetraException.CATALOG_ALREADY_PRESENT);
    }
  }

  public void removeLocalCatalog() {
    if (hasLocalCatalog()) {
      // A library without a parent library cannot drop its local catalog and gets error 2205. A
      // missing catalog gives 2206, and adding a second catalog gives 2207.
      if (getLibraryNode() != null) {
        deleteLocalCatalog();
      } else {
        throw new MinetraException(MinetraException.CATALOG_CANNOT_REMOVE);
      }
    } else {
      throw new MinetraException(MinetraException.CATALOG_NOT_PRESENT);
    }
  }

  private void deleteLocalCatalog() {
    MinetraCatalog catalog = getLocalCatalog();

    if (catalog != null) {
      catalog.delete();
      setLocalCatalog((MinetraCatalog) null);
    }
  }

  /**
   * Imports a document, document type, library or blob into this library.
   *
   * @param importedNode the node to be copied
   * @return the copied node, which now belongs to this library
   * @throws DOMException HIERARCHY_REQUEST_ERR for any other node type
   */
  public DomNode copyNode(final Node importedNode, boolean deep) throws DOMException {
    DocumentType importedDocumentType = null;
    final short nodeType = importedNode.getNodeType();

    switch (nodeType) {

      case Node.DOCUMENT_NODE:
        MinetraDocument copiedDocument;
        if (deep) {
          if (importedNode instanceof MinetraDocument) {
            final MinetraDocument importedDocument = (MinetraDocument) importedNode;
            copiedDocument = createPlainDocument();

            // copy node children deep
            for (DomNode pointer = importedDocument.getFirstChildNode(); pointer != null; pointer = pointer.getNextSiblingNode()) {
              copiedDocument.appendChild(copiedDocument.importChild(pointer));
            }
            // The source name is kept only if it is free in this library; otherwise the copy stays
            // unnamed.
            setNameIfAvailable(copiedDocument, importedDocument.getName());
            copiedDocument.setXmlEncoding(importedDocument.getXmlEncoding());
            HashedStringMap.copyEntries(importedDocument, copiedDocument);
          } else {
            copiedDocument = copyDocumentChildren(importedNode);
          }
        } else {
          copiedDocument = createPlainDocument();
          Element importedDocElement = ((Document) importedNode).getDocumentElement();
          copiedDocument.appendChild(copiedDocument.importNodeDeep(importedDocElement, false));
        }
        // Every imported document is marked incomplete before it is returned.
        copiedDocument.setComplete(false);
        return copiedDocument;

      case Node.DOCUMENT_TYPE_NODE:
        importedDocumentType = (DocumentType) importedNode;
        return DocumentTypeImpl.create(importedDocumentType.getName(), importedDocumentType.getPublicId(),
            importedDocumentType.getSystemId());

      case 201:
        LibraryImpl importedLibrary = (LibraryImpl) importedNode;

        // The child library copies the option bits of the imported library.
        LibraryImpl library = createChildLibraryWithOptions(importedLibrary.getOptions());

        if (deep) {
          for (MinetraLibraryChildIf pointer = (MinetraLibraryChildIf) importedLibrary.getFirstChildNode(); pointer != null; pointer = (MinetraLibraryChildIf) pointer
              .getNextSibling()) {
            MinetraLibraryChildIf newLibChild = (MinetraLibraryChildIf) library.copyNode(pointer, deep);
            library.appendChild(newLibChild);
            // Each copied child is renamed to its source name after it has been appended.
            newLibChild.setName(pointer.getName());
          }
        }

        setNameIfAvailable(library, importedLibrary.getName());
        HashedStringMap.copyEntries(importedLibrary, library);
        return library;

      case 203:
        DomBlobNode importedBlob = (DomBlobNode) importedNode;
        DomBlobNode copiedBlob = createBlobNode();

        try {
          copiedBlob.setContents(importedBlob.getContents());
        } catch (IOException e) {
          throw new MinetraException(MinetraException.IO_ERROR, e);
        }
        setNameIfAvailable(copiedBlob, importedBlob.getName());
        HashedStringMap.copyEntries(importedBlob, copiedBlob);
        return copiedBlob;

      default:
        throw new MinetraDomException(DOMException.HIERARCHY_REQUEST_ERR, "Libraries can only import documents, blobs, other libraries or documenttypes");
    }
  }

  private void setNameIfAvailable(MinetraLibraryChildIf newNode, String name) {
    if ((name != null) && (!nameExists(name))) {
      newNode.setName(name);
    }
  }

  private MinetraDocument copyDocumentChildren(final Node importedNode) {
    final MinetraDocument copiedDocument = createPlainDocument();
    Node pointer = importedNode.getFirstChild();
    Node copy;

    short type;
    while (pointer != null) {
      type = pointer.getNodeType();
      if (type == Node.DOCUMENT_TYPE_NODE) {
        // A document type child goes through copyNode to get this library's doctype, while other
        // children are imported recursively into the copy.
        copy = copyNode(pointer, false);
      } else {
        copy = copiedDocument.importNodeRecursive(pointer, true, true);
      }

      copiedDocument.appendChild(copy);
      pointer = pointer.getNextSibling();
    }
    return copiedDocument;
  }

  private void updateNamebase(AbstractLibraryNode child) {
    final int type = child.getNodeType();

    if (type != 203 && child.locksWithParent()) {

      AbstractNodeDocument nodeChild = (AbstractNodeDocument) child;

      LibraryImpl owner;

      // find the nearest ancestor library that does not lock with its parent
      for (owner = nodeChild.getLibrary(); owner.locksWithParent(); owner = owner.getOwnerDomLibrary()) {
      }

      NameTable oldNamebase = nodeChild.getStoredNamebase();
      NameTable newNamebase = owner.getStoredNamebase();

      // Nothing is rewritten when the child already uses the owner's namebase.
      if (!newNamebase.equals(oldNamebase)) {
        nodeChild.setNamebase(newNamebase);

        switch (type) {
          case Node.DOCUMENT_NODE:
            final MinetraDocument doc = (MinetraDocument) nodeChild;

            // update document and all its nodes
            doc.updateNameBase(oldNamebase);

            // update doc's external nodes
            final AbstractSession session = getSession();
            // External nodes in registries 0 and 1 are scanned in full, and only those whose
            // fallback document is this document are updated.
            final Iterator firstIter = ExternalNodeRegistry.iterate(session, 0);
            final Iterator secondIter = ExternalNodeRegistry.iterate(session, 1);
            final Iterator<DomNode> externals = new ChainedIterator<DomNode>(firstIter, secondIter);

            while (externals.hasNext()) {
              DomNode external = externals.next();
              if (doc.equals(external.getDocumentFallback())) {
                external.updateNameBase(oldNamebase);
              }
            }

            // update doc's versions and all version nodes
            for (LibraryVersion version = doc.getVersionInfo(); version != null; version = version.getPredecessor()) {
              // The version chain is followed only while each version's owner is still this
              // document.
              if (!doc.equals(version.getOwnerLibraryNode())) {
                break;
              }
              version.updateNamebase(oldNamebase);
            }

            // update the cloned internal dtd
            DocumentTypeImpl doctype = doc.findDoctype();
            if (doctype != null) {
              SchemaDocument schema = doctype.getInternalDtd();
              if (schema != null) {
                updateNamebase(schema);
              }
            }
            break;

          case 201:
            LibraryImpl lib = (LibraryImpl) nodeChild;

            // update the library's children
            for (Node childNode = lib.getFirstChildNode(); childNode != null; childNode = childNode.getNextSibling()) {
              updateNamebase((AbstractLibraryNode) childNode);
            }

            // update the library's detached versioned children
            Iterator<LinkRef> vspaces = lib.getVersionSpaces();
            while (vspaces.hasNext()) {
              LinkRef vspace = vspaces.next();
              Iterator branches = vspace.getBranches();
              while (branches.hasNext()) {
                Branch branch = (Branch) branches.next();
                AbstractLibraryNode versionedDoc = branch.getHeadLibraryNode();
                // Only versioned documents without a parent are handled here. Attached ones were
                // already reached through the child loop above.
                if (versionedDoc.getParentLink() == null) {
                  updateNamebase(versionedDoc);
                }
              }
            }

            // update library's external nodes
            Iterator externalIter = ExternalNodeRegistry.iterate(getSession(), 2);
            while (externalIter.hasNext()) {
              AbstractLibraryNode external = (AbstractLibraryNode) externalIter.next();
              if (lib.equals(external.getLibrary())) {
                updateNamebase(external);
              }
            }

            // update the library's catalog
            MinetraCatalog localCatalog = lib.getLocalCatalog();
            if (localCatalog != null) {
              updateNamebase((AbstractLibraryNode) localCatalog);
            }
        }
      }
    }
  }

  private void adoptChild(AbstractLibraryNode child) {
    final Node originalParent = child.getParentLink();

    // The child is detached from its old parent first, so its old library's indexes drop it before
    // any id change.
    if (originalParent != null) {
      originalParent.removeChild(child);
    }

    final LibraryImpl originalLibrary = child.getLibrary();

    // A new id and namebase are assigned only when the child comes from a different library.
    // Adopting within the same library keeps the existing id.
    if (!equals(originalLibrary)) {
      child.setNumericId(nextNodeId());
      child.setLibrary(this);
      updateNamebase(child);
      // its old context (sibling links, tree node) lies in the old library's pages
      child.setLibraryChildContext(null);
    }
  }

  public AbstractLibraryNode adoptChildNode(Node source) {
    if (!(source instanceof AbstractLibraryNode)) {
      throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Can only adopt library children");
    }

    final AbstractLibraryNode child = (AbstractLibraryNode) source;

    if (child instanceof SchemaDocument || child instanceof MinetraCatalog) {
      throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Cannot adopt schemas or catalogs");
    }

    final int type = child.getNodeType();

    switch (type) {
      case Node.DOCUMENT_NODE:
      case 203:
        // Option flag 8 marks temporary documents and blobs, which cannot be adopted.
        if (BitFlags.hasFlags(child.getOptions(), 8)) {
          throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Cannot adopt temporary documents");
        }
        break;

      case 201:
        // a library may not be adopted by itself or one of its descendants
        LibraryImpl ancestor = this;
        do {
          if (ancestor.equals(child)) {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "Cyclic hierarchy request error");
          }
          ancestor = ancestor.getOwnerDomLibrary();
        } while (ancestor != null);
    }

    beginUpdate();

    LibraryVersion version;
    // For a versioned child, the whole version space moves. Every branch document is adopted, not
    // only the node that was passed in.
    if ((version = child.getVersionInfo()) != null) {

      final LinkRef vspace = version.getVersionSpaceNode();

      // remove version space from source library's version space list
      child.getLibrary().versionSpaceList().removeVersionSpace(vspace);

      // add to destination library's version space list
      addVersionSpace(vspace);

      // adopt every branch document of the version space
      for (Iterator branches = vspace.getBranches(); branches.hasNext();) {
        Branch branch = (Branch) branches.next();
        adoptChild(branch.getHeadLibraryNode());
      }
    } else {
      adoptChild(child);
    }

    endUpdate();

    return child;
  }

  public boolean nameExists(String name) {
    return findChildByName(name) != null;
  }

  public MinetraDocument parseUrl(URL url) throws SAXException {
    return parseInput(url, null, 0);
  }

  public MinetraDocument parseUrlWithOptions(URL url, int options) throws SAXException {
    return parseInput(url, null, options);
  }

  public MinetraDocument parseSource(InputSource source) throws SAXException {
    return parseInput(null, source, 0);
  }

  public MinetraDocument parseSourceWithOptions(InputSource source, int options) throws SAXException {
    return parseInput(null, source, options);
  }

  /**
   * Either a URL or a SAX input source is used. The source's public id, system id, streams and
   * encoding are copied into a Xerces input source with a null base system id.
   */
  public MinetraDocument parseInput(URL url, InputSource source, int options) throws SAXException {
    XMLInputSource xmlInput = null;
    if (source != null) {
      xmlInput = new XMLInputSource(source.getPublicId(), source.getSystemId(), null);
      xmlInput.setCharacterStream(source.getCharacterStream());
      xmlInput.setByteStream(source.getByteStream());
      xmlInput.setEncoding(source.getEncoding());
    }
    return new MinetraXmlParser(this).parse(url, xmlInput, options);
  }

  public DomBlobNode createBlobNode() {
    int options = 0;
    DomBlobNode blobNode = DomBlobNode.createBlob(getChildSegment(), this, nextNodeId(), options);

    registerNode(blobNode);
    return blobNode;
  }

  public boolean isContainer() {
    throw new MinetraDomException(DOMException.NOT_SUPPORTED_ERR, "There is nothing to return here");
  }

  public String getSchemaType() {
    return "DTD";
  }

  public void setSchemaType(String schemaType) {
    // The comparison ignores case, and a null schema type is allowed.
    if (schemaType != null && !schemaType.toUpperCase().equals("DTD")) {
      throw new MinetraDomException(DOMException.NOT_SUPPORTED_ERR, "You can only create DTD's right now");
    }
  }

  public ASModel createAS(boolean namespaceAware, String schemaType) {
    setSchemaType(schemaType);
    // The schema type is checked before the namespace-aware flag, so an unsupported schema type
    // wins.
    if (namespaceAware) {
      throw new MinetraDomException(DOMException.NOT_SUPPORTED_ERR, "You can only create DTD's right now, so no namespace aware models");
    }
    MinetraCatalog catalog = getConfiguration();
    SchemaDocument newDtdDoc = catalog.createDocument();
    DtdSchemaBuilder.createSchemaRoot(newDtdDoc);
    return new ASModelImpl(newDtdDoc.getRootElement(), newDtdDoc, namespaceAware);
  }

  // -------------------------------------------------------------------------
  // Version spaces management
  // -------------------------------------------------------------------------

  /**
   * Creates a list view to access the version spaces of this library.
   */
  private VersionSpaceRemover versionSpaceList() {
    return new VersionSpaceRemover(this);
  }

  /**
   * registers a new version controlled space for this library
   */
  public void addVersionSpace(LinkRef versionSpace) {
    versionSpaceList().addVersionSpace(versionSpace);
  }

  /**
   * returns an iterator over all version spaces of this lib
   *
   * @return an iterator to be used to hop from version space to version space.
   */
  public Iterator<LinkRef> getVersionSpaces() {
    return versionSpaceList().iterator();
  }

  public MinetraVersionSpaceIf importVersionSpace(MinetraVersionSpaceIf versionSpace) {
    return ((LinkRef) versionSpace).cloneToLibrary(this);
  }

  // -------------------------------------------------------------------------
  // DOM Level 3 Load and Save
  // -------------------------------------------------------------------------

  public LSParser createLSParser() {
    return createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
  }

  /**
   * Checks that the parser mode is synchronous and the schema type is supported.
   */
  public static void checkMode(short mode, String schemaType) {
    // The schema type may be null, the W3C XML Schema namespace URI or the DTD namespace URI. It
    // is checked before the mode, so a bad schema type is reported even in asynchronous mode.
    if (schemaType != null && !schemaType.equals(XMLConstants.W3C_XML_SCHEMA_NS_URI) && !schemaType.equals(XMLConstants.XML_DTD_NS_URI)) {
      throw new MinetraDomException(DOMException.NOT_SUPPORTED_ERR, "Only dtds and XML Schema's are supported");
    } else if (mode != DOMImplementationLS.MODE_SYNCHRONOUS) {
      throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Asynchronous mode not supported");
    }
  }

  public LSParser createLSParser(short mode, String schemaType) {
    checkMode(mode, schemaType);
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

  public static void registerNode(AbstractLibraryNode node) {
    // versioned nodes are not registered
    if (node.getVersionInfo() != null) {
      return;
    }

    ExternalNodeRegistry.register(node, 2);
  }

  public static void unregisterNode(AbstractLibraryNode node) {
    ExternalNodeRegistry.unregister(node, 2);
  }

  public Range getInternalSubset() throws XPathException {
    return null;
  }

  public SchemaGrammarPool getGrammarPoolCache() {
    return getConfiguration().getGrammarPoolCache();
  }

  private DtdCache createGrammarPool() {
    return MinetraCatalog.getCachePoolFor((LibraryImpl) getConfiguration());
  }

  public MinetraGrammarPoolIf getGrammarPool() {
    return new GrammarPoolAdapter(getGrammarPoolCache(), createGrammarPool());
  }

  public void updateSchemaTargets(MinetraCatalog ownerCatalog, String schemaId, String targetNamespace) {

    final MinetraCatalog localCatalog = getConfiguration();
    MinetraCatalog catalog = null;

    // Propagation continues either when this library uses the owning catalog, or when its own
    // effective catalog has no schema with this id. In the second case that catalog takes over as
    // the owner for the subtree. A subtree whose catalog defines its own schema with this id is
    // left untouched.
    if (ownerCatalog.equals(localCatalog)) {
      catalog = ownerCatalog;
    } else if (localCatalog.findDocumentByName(schemaId, false) == null) {
      catalog = localCatalog;
    }

    if (catalog != null) {
      // remove combined grammar for targetNamespace
      final XSDDescription descr = new XSDDescription();
      descr.setTargetNamespace(targetNamespace);
      final SchemaGrammarPool grammarPool = getGrammarPoolCache();
      if (grammarPool != null) {
        grammarPool.removeGrammar(descr);
      }

      // update child libraries
      Node child = getFirstChildNode();
      while (child != null) {
        // The chosen catalog is passed down, so a child that inherits the same catalog matches on
        // the first test.
        if (child instanceof LibraryImpl) {
          ((LibraryImpl) child).updateSchemaTargets(catalog, schemaId, targetNamespace);
        }
        child = child.getNextSibling();
      }
    }
  }

  public void updateNameIndex(String oldname, String newname, AbstractLibraryNode child) {
    final NodeIndexList list = getIndexList();
    if (list != null) {
      LibraryNameIndex index;
      if ((index = (LibraryNameIndex) list.getLibraryNameIndex()) != null) {
        if (oldname != null) {
          index.removeEntry(oldname, child);
        }
        if (newname != null) {
          index.put(newname, child);
        }
      }
    }
  }

  private void updateIdIndex(AbstractLibraryNode child, boolean add) {
    final NodeIndexList list = getIndexList();
    if (list != null) {
      LibraryIdIndex index;
      if ((index = (LibraryIdIndex) list.getLibraryIdIndex()) != null) {
        // Ids are boxed as Long keys, matching the Long lookup in getChildById.
        index.update(Autobox.valueOf(child.getId()), child, add);
      }
    }
  }

  //////////////////////////////////////////////////////////////////////////
  // Serialization

  /**
   * serialize the library
   *
   * @param serializer target for the nodes
   * @throws java.io.IOException
   */
  public void serializeTo(BinaryWriter serializer) throws IOException {

    MinetraCatalog catalog = getLocalCatalog();
    // The catalog is written even when it is null.
    serializer.writeCatalog(catalog);

    Iterator<LinkRef> vspaces = getVersionSpaces();
    while (vspaces.hasNext()) {
      LinkRef vspace = vspaces.next();

      AbstractLibraryNode head = vspace.getDocument();
      serializer.writeLibraryChild(head);

      Iterator branches = vspace.getBranches();
      while (branches.hasNext()) {
        Branch branch = (Branch) branches.next();
        AbstractLibraryNode doc = branch.getHeadLibraryNode();
        long id = doc.getId();
        serializer.writeLong(id);
      }
    }

    // Write the number of children to be read by deserializeFrom
    //
    int n = getChildCount();
    serializer.writeInt(n);
    for (AbstractLibraryNode child = (AbstractLibraryNode) getFirstChildNode(); child != null; child = (AbstractLibraryNode) child.getNextSiblingNode()) {
      boolean versioned = child.getVersionInfo() != null;
      serializer.writeBoolean(versioned);
      // Versioned children are written as ids only, because their documents already went out with
      // the version space heads above.
      if (versioned) {
        long id = child.getId();
        serializer.writeLong(id);
      } else {
        serializer.writeLibraryChild(child);
      }
    }
  }

  /** The library's part of its record in a serialized stream (see PersistentNode.serialize). */
  public void writeExtra(BinaryWriter serializer) throws IOException {
    serializeTo(serializer);
  }

  public void readExtra(BinaryInput deserializer) throws IOException {
    deserializeFrom(deserializer);
  }

  /**
   * reads the library contents and attaches its children
   *
   * @param deserializer source of the nodes
   * @throws java.io.IOException
   */
  public void deserializeFrom(BinaryInput deserializer) throws IOException {

    LibraryImpl parent = deserializer.peekLibrary();
    setOwnerDomLibrary(parent);
    initNamebase(parent, false);
    setDatabase(deserializer.getDatabase());

    deserializer.pushLibrary(this);

    int type = deserializer.readByte();
    // A page-type byte of -128 means no catalog was written.
    MinetraCatalog catalog = (type == -128) ? null : MinetraCatalog.newCatalogOfType(null, 0, type).readFrom(deserializer);
    writeLocalCatalog(catalog);

    HashMap<Long, AbstractLibraryNode> versionedDocs = new HashMap<Long, AbstractLibraryNode>();
    // Reads one version space entry for each node in the getNameBase chain. Each entry is a head
    // child, or -128 for none, followed by one long per branch, in the same order serializeTo
    // writes them. The stream and the chain must agree on the count.
    for (LibraryVersionNode node = getVersionSpaceList(); node != null; node = node.getReference()) {
      type = deserializer.readByte();
      AbstractLibraryNode head = (type == -128) ? null : AbstractLibraryNode.ofPageType(null, 0, type).copyWithFilter(deserializer);
      LinkRef vspace = head.getVersionInfo().getVersionSpaceNode();
      node.setValue(vspace);

      Iterator branches = vspace.getBranches();
      while (branches.hasNext()) {
        Branch branch = (Branch) branches.next();
        AbstractLibraryNode doc = branch.getHeadLibraryNode();
        long id = deserializer.readLong();
        // Maps each written persistent id to the branch document rebuilt here. Versioned children
        // in the child section are only ids, so this map must be filled before the children are
        // read.
        versionedDocs.put(Autobox.valueOf(id), doc);
      }
    }

    // Read the correct number of children
    //
    int n = deserializer.readInt();
    for (int i = 0; i < n; ++i) {
      AbstractLibraryNode child;
      boolean versioned = deserializer.readBoolean();
      if (versioned) {
        long id = deserializer.readLong();
        child = versionedDocs.get(Autobox.valueOf(id));
      } else {
        type = deserializer.readByte();
        child = (type == -128) ? null : ofPageType(null, 0, type).copyWithFilter(deserializer);
      }
      appendChildNode((DomNode) child, false);
    }

    // Index every node in newly deserialized library
    //
    NodeIndexList indexlist = getIndexList();
    if (indexlist != null) {
      for (Iterator itr = indexlist.iterator(); itr.hasNext();) {
        Object o = itr.next();
        if (o instanceof IndexBase) {
          // Indexes are rebuilt only after every child has been appended, so each index sees the
          // complete library.
          IndexFactory.attachIndex((IndexBase) o, this);
        }
      }
    }

    // Balances the pushLibrary above, so nested libraries see the right parent through
    // peekLibrary.
    deserializer.popLibrary();
  }

  /**
   * Reads a library child from a previously written stream.
   */
  public static AbstractLibraryNode readLibraryChild(InputStream in, DatabaseNode database, LibraryImpl library) throws IOException {
    BinaryInput deserializer = new BinaryInput(in, database);

    // Only stream format versions 0 and 1 are accepted; anything else raises error 200.
    int version = deserializer.readInt();
    if (version < 0 || version > 1) {
      throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR);
    }
    deserializer.setVersion(version);

    deserializer.pushLibrary(library);

    int type = deserializer.readByte();
    // A page-type byte of -128 stands for a null child.
    AbstractLibraryNode libraryChild = (type == -128) ? null : ofPageType(null, 0, type).copyWithFilter(deserializer);

    deserializer.close();

    return libraryChild;
  }

  public void refreshLibraryPath() {
    // Clears option flag 1 only and keeps all other option bits.
    setOptions(BitFlags.removeFlags(getOptionsRaw(), 1));
  }

  public MinetraLibraryChildIf deserialize(InputStream in) throws IOException {
    beginUpdate();
    AbstractLibraryNode libraryChild = readLibraryChild(in, getDatabase(), this);
    // The incoming child always gets a fresh id from this library. A versioned child joins through
    // its version space, and an unversioned one registers itself.
    libraryChild.setCachedId(nextNodeId());
    LibraryVersion documentVersion;
    if ((documentVersion = libraryChild.getVersionInfo()) != null) {
      LinkRef vspace = documentVersion.getVersionSpaceNode();
      addVersionSpace(vspace);
    } else {
      libraryChild.registerWithLibrary();
    }
    endUpdate();
    return libraryChild;
  }

  /**
   * Libraries are not versioned.
   */
  public final LibraryVersion getVersion() {
    return null;
  }

  public final void setVersion(LibraryVersion version) {
    throw new MinetraException(MinetraException.INTERNAL_ERROR, "Attempt to set minetra version on library");
  }

  public final void attachVersion(LibraryVersion version) {
    throw new MinetraException(MinetraException.INTERNAL_ERROR, "Attempt to set minetra version on library");
  }

  public final MinetraVersionIf makeVersionable() {
    throw new MinetraException(MinetraException.INVALID_PARAMETER, "Libraries cannot be made versionable");
  }

  /**
   * Libraries cannot be copied.
   */
  public AbstractLibraryNode withLibrary(LibraryImpl targetLibrary) {
    throw new MinetraException(MinetraException.INTERNAL_ERROR, "Cannot copy library");
  }

  /////////////////////////////////////////////////////////////////////////////
  /// INTERFACE SATISFACTION
  /////////////////////////////////////////////////////////////////////////////

  public DomNode getFirstChild() {
    return getFirstChildNode();
  }

  public MinetraBlobNodeIf createBlob() {
    return createBlobNode();
  }

  public MinetraDocumentIf parseDocument(InputSource x0, int x1) throws SAXException {
    return parseSourceWithOptions(x0, x1);
  }

  public MinetraDocumentIf parseDocument(InputSource x0) throws SAXException {
    return parseSource(x0);
  }

  public MinetraDocumentIf parseDocument(URL x0, int x1) throws SAXException {
    return parseUrlWithOptions(x0, x1);
  }

  public MinetraDocumentIf parseDocument(URL x0) throws SAXException {
    return parseUrl(x0);
  }

  public MinetraLibraryChildIf adoptNode(Node x0) {
    return adoptChildNode(x0);
  }

  public MinetraNodeIf importNode(Node x0, boolean x1) {
    return copyNode(x0, x1);
  }

  public MinetraLibraryChildIf get(String x0, int x1) {
    return getChildByName(x0, x1);
  }

  public MinetraLibraryChildIf get(String x0) {
    return findChildByName(x0);
  }

  public MinetraLibraryChildIf get(long x0, int x1) {
    return getChildById(x0, x1);
  }

  public MinetraLibraryChildIf get(long x0) {
    return findChildById(x0);
  }

  public MinetraCatalog getCatalog() {
    return getConfiguration();
  }

  public MinetraDocumentIf createDocumentPSVI(String x0, String x1, DocumentType x2) {
    return createPsviDocument(x0, x1, x2);
  }

  public MinetraLibraryIf createLibrary(int x0) {
    return createChildLibraryWithOptions(x0);
  }

  public MinetraLibraryIf createLibrary() {
    return createChildLibrary();
  }

  public Document createDocument(String x0, String x1, DocumentType x2) throws DOMException {
    return newDocument(x0, x1, x2);
  }

  public DocumentType createDocumentType(String x0, String x1, String x2) throws DOMException {
    return DocumentTypeImpl.create(x0, x1, x2);
  }

  /** Reads a node of this kind from a stream (see DomNode.newInstance). */
  public DomNode deserialize18(BinaryInput in) throws IOException {
    return deserializeNode(in);
  }

  /** The record of the library (PageNode's writer). */
  public void writeContent(BinaryWriter serializer) throws IOException {
    serialize(serializer);
  }
}
